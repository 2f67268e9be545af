/*
 * A short left-right shake animation played on a view.
 */
package com.altario.app.util;

import android.content.Context;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class EffectUtil {

	/** 左右抖动 */
	public static void showShake(Context ctx, View v) {
		TranslateAnimation a = new TranslateAnimation(0, 10, 0, 0);
		a.setDuration(500);
		// Over 500 ms, the 10-pixel horizontal shift is repeated as five back-and-forth cycles.
		a.setInterpolator(new CycleInterpolator(5));
		v.startAnimation(a);
	}
}
