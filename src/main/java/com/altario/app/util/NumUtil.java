/*
 * Formats a number with a fixed count of decimals.
 */
package com.altario.app.util;

import java.util.Locale;

public class NumUtil {

	/** 保留指定小数位 */
	public static String format(double d, int decimals) {
		// Locale.US keeps '.' as the separator. For example, 3.14159 with 2 decimals gives "3.14".
		return String.format(Locale.US, "%." + decimals + "f", d);
	}
}
