/*
 * Reads and writes strings and floats in one private SharedPreferences file.
 */
package com.altario.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置（SharedPreferences）
 */
public class PrefManager {
	private static final String NAME = "altario_pref";

	/**
	 * Every method opens the same named file, so all callers share its keys.
	 */
	private static SharedPreferences sp(Context ctx) {
		return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context ctx, String key, String value) {
		// commit() writes synchronously before returning.
		sp(ctx).edit().putString(key, value).commit();
	}

	public static String getString(Context ctx, String key) {
		// A key never saved reads as "", and for floats as 0.
		return sp(ctx).getString(key, "");
	}

	public static void saveFloat(Context ctx, String key, float value) {
		sp(ctx).edit().putFloat(key, value).commit();
	}

	public static float getFloat(Context ctx, String key) {
		return sp(ctx).getFloat(key, 0);
	}

	/**
	 * Removes every key in this file, for all callers.
	 */
	public static void clear(Context ctx) {
		sp(ctx).edit().clear().commit();
	}
}
