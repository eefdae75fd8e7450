// Stand-in for the host's SDK class, written from this project's callers.
package com.appiancorp.suiteapi.type;

/** A value with its host type number, as a function gives it back to the host. */
public class TypedValue {

	private final Long instanceType;
	private final Object value;

	public TypedValue(Long instanceType, Object value) {
		this.instanceType = instanceType;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TypedValue[type=" + instanceType + ", value=" + value + "]";
	}
}
