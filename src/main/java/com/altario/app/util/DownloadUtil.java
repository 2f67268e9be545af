/*
 * Shows an image from a URL in an ImageView through FinalBitmap. A blank URL gets a fixed
 * resource, and the loading and failure images are decoded from resources first.
 */
package com.altario.app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import net.tsz.afinal.FinalBitmap;

/**
 * 图片加载（FinalBitmap）
 */
public class DownloadUtil {

	/**
	 * @param loadingRes 加载中图片，可为 null
	 * @param failRes 加载失败图片
	 * @param emptyRes 地址为空时的图片
	 */
	public static void loadImage(ImageView iv, String url, Integer loadingRes, int failRes, int emptyRes) {
		// Blank covers null and whitespace-only text. No load is started then.
		if (Validator.isBlank(url)) {
			iv.setImageResource(emptyRes);
			return;
		}
		Resources r = iv.getContext().getResources();
		// Leaving loadingRes null keeps the loading bitmap null as well.
		Bitmap loading = loadingRes == null ? null : BitmapFactory.decodeResource(r, loadingRes);
		Bitmap fail = BitmapFactory.decodeResource(r, failRes);
		FinalBitmap.create(iv.getContext()).display(iv, url, loading, fail);
	}
}
