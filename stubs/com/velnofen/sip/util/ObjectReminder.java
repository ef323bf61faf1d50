/* Stand-in for the maker's platform class com.velnofen.sip.util.ObjectReminder. */
package com.velnofen.sip.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps an object that cannot be serialized for the time its holder is serialized: push gives a
 * key, and pop gives the object back once.
 */
public class ObjectReminder {
	private static final Map objects = new HashMap();

	public static synchronized String push(Object obj) {
		String key = IDUtils.createToken();
		objects.put(key, obj);
		return key;
	}

	public static synchronized Object pop(String key) {
		return objects.remove(key);
	}
}
