/* Stand-in for the maker's platform class com.velnofen.sip.util.IDUtils. */
package com.velnofen.sip.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class IDUtils {
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	public static UUID createUUID() {
		return UUID.randomUUID();
	}

	/** A short token, unique within this process. */
	public static String createToken() {
		return Long.toString(counter.incrementAndGet(), 36);
	}
}
