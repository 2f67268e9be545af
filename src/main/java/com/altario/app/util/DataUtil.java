/*
 * Two byte helpers: uppercase hex text, and a big-endian four-byte integer.
 */
package com.altario.app.util;

public class DataUtil {

	/** 字节转大写十六进制 */
	public static String getHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/** 4字节（大端）转 int */
	public static int bytes4ToInt(byte[] b) {
		// Only the first four bytes are read. For example, 00 00 01 02 gives 258.
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}
}
