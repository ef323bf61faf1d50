/* Stand-in for the maker's platform class com.velnofen.sip.util.DigestUtils. */
package com.velnofen.sip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP digest access authentication (RFC 2617) with MD5.
 */
public class DigestUtils {
	/** @return the MD5 of the text as lowercase hex */
	public static String getHash(String text) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getHA1(String username, String realm, String password) {
		return getHash(username + ":" + realm + ":" + password);
	}

	/**
	 * The request-digest. Without qop it is the RFC 2069 form; with qop "auth-int" the body's hash
	 * joins the second hash.
	 */
	public static String getDigest(String ha1, String nonce, String nc, String cnonce, String qop,
								   String method, String uri, String body) {
		String a2 = method + ":" + uri;
		if ("auth-int".equals(qop)) a2 += ":" + getHash(body);
		String ha2 = getHash(a2);
		if (qop == null) return getHash(ha1 + ":" + nonce + ":" + ha2);
		return getHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}
}
