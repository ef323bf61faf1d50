package com.velnofen.sip.equips.util;

import java.util.regex.Pattern;

/**
 * Checks what a user types for a host name or a user name. InitializerPlugIn sets the patterns
 * from the plug-in's configuration.
 */
public class InputCheck {
	private static Pattern hostname = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");

	private static Pattern username = Pattern.compile("[A-Za-z0-9_.!~*'()&=+$,;?/-]+");

	public static void setHostnameRegExp(String regExp) {
		hostname = Pattern.compile(regExp);
	}

	public static void setUsernameRegExp(String regExp) {
		username = Pattern.compile(regExp);
	}

	public static boolean isHostname(String value) {
		return value != null && hostname.matcher(value).matches();
	}

	public static boolean isUsername(String value) {
		return value != null && username.matcher(value).matches();
	}
}
