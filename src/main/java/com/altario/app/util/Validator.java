/*
 * Null-safe string checks.
 */
package com.altario.app.util;

/**
 * 校验工具
 */
public class Validator {

	public static boolean isBlank(String s) {
		// Whitespace-only text counts as blank.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		// Unlike isBlank, this does not trim, so "  " counts as not empty.
		return s != null && s.length() > 0;
	}

	/** 手机号：11位，1[3-9]开头 */
	public static boolean isMobile(String s) {
		// matches() requires the whole string to be 11 digits, starting with 1 and then 3 to 9.
		return s != null && s.matches("1[3-9]\\d{9}");
	}
}
