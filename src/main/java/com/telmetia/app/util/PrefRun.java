/*
 * Reads the bound barcode from the application's in-memory SysConfig, not from stored preferences.
 */
package com.telmetia.app.util;

import android.app.Activity;

import com.altario.app.util.PrefManager;
import com.telmetia.app.MyApplication;

public class PrefRun extends PrefManager {
		
	public static String getBarcode(Activity ctx) {
		MyApplication mapp=(MyApplication) ctx.getApplication();
		String barcode = mapp.getSysConfig().getBarcode();
		return barcode;
	}
		
}
