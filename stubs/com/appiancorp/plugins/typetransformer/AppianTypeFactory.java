// Stand-in for the host's type library class, written from this project's callers.
package com.appiancorp.plugins.typetransformer;

import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;

/** Makes the host's elements, and turns a dictionary into the TypedValue a function answers. */
public class AppianTypeFactory {

	/** The host's type number for a dictionary. */
	private static final long DICTIONARY = 94L;

	private AppianTypeFactory() { }

	public static AppianTypeFactory newInstance(TypeService ts) {
		return new AppianTypeFactory();
	}

	public Object createElement(long type) {
		if (type != DICTIONARY) {
			throw new IllegalArgumentException("No element for type " + type);
		}
		return new AppianObject();
	}

	public Object createString(String value) {
		return value;
	}

	public Object createBoolean(boolean value) {
		return value;
	}

	public TypedValue toTypedValue(AppianObject obj) {
		return new TypedValue(DICTIONARY, new LinkedHashMap<>(obj.fields));
	}
}
