/*
 * Device model and the installed app's version code and name.
 */
package com.altario.app.util;

import android.content.Context;
import android.os.Build;

public class PhoneUtil {

	/** 手机型号 */
	public static String getPhoneType() {
		return Build.MODEL;
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static String getVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
