/*
 * Hashes text to a lowercase hex MD5 string.
 */
package com.altario.app.util;

import java.security.MessageDigest;

public class MD5 {

	/** 小写十六进制 MD5 */
	public static String toMD5(String s) {
		try {
			// The text is encoded as UTF-8 first. Each byte becomes two hex digits, so the result
			// is always 32 characters.
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) {
				sb.append(String.format("%02x", x & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
