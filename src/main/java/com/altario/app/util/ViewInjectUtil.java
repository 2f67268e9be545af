/*
 * Fills annotated view fields from a given root view.
 */
package com.altario.app.util;

import android.view.View;

import net.tsz.afinal.FinalActivity;

/** 控件注入，同 FinalActivity.initInjectedView */
public class ViewInjectUtil {

	public static void initInjectedView(Object injectedSource, View sourceView) {
		// Useful for objects that are not activities, such as fragments, with their inflated view.
		FinalActivity.initInjectedView(injectedSource, sourceView);
	}
}
