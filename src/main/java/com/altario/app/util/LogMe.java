/*
 * Thin wrappers over android.util.Log. The one-argument forms use a fixed tag.
 */
package com.altario.app.util;

import android.util.Log;

/**
 * 日志
 */
public class LogMe {
	private static final String TAG = "LogMe";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
