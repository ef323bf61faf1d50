/* Stand-in for the maker's platform class com.velnofen.sip.util.StringManager. */
package com.velnofen.sip.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of one package, from the LocalStrings bundle beside its classes.
 */
public class StringManager {
	private final ResourceBundle bundle;

	private StringManager(String packageName) {
		bundle = ResourceBundle.getBundle(packageName + ".LocalStrings");
	}

	public static StringManager getManager(Class type) {
		return new StringManager(type.getPackage().getName());
	}

	/** The message of a key with its {0}.. arguments filled in. */
	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
