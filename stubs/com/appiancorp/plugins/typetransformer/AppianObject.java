// Stand-in for the host's type library class, written from this project's callers.
package com.appiancorp.plugins.typetransformer;

import java.util.LinkedHashMap;
import java.util.Map;

/** A dictionary of named values, kept in the order they were put. */
public class AppianObject {

	final Map<String, Object> fields = new LinkedHashMap<>();

	public void put(String name, Object element) {
		fields.put(name, element);
	}
}
