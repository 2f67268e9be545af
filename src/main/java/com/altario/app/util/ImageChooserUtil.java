/*
 * Turns a camera or gallery result into a Bitmap and passes it to a callback.
 */
package com.altario.app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;

/**
 * 拍照 / 相册返回结果转为 Bitmap
 */
public class ImageChooserUtil {

	public interface PicCallback {
		void onPicSelected(Bitmap bitmap);
	}

	public static void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data,
			PicCallback callback) {
		// Cancelled results and results without data are ignored.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Bitmap bm = null;
		Bundle extras = data.getExtras();
		// The camera result carries a Bitmap under the "data" extra. Otherwise the result's Uri is
		// opened and decoded.
		if (extras != null && extras.get("data") instanceof Bitmap) {
			bm = (Bitmap) extras.get("data");// 拍照
		} else if (data.getData() != null) {
			Uri uri = data.getData();// 相册
			try {
				InputStream in = ctx.getContentResolver().openInputStream(uri);
				bm = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The callback is invoked only when decoding produced a bitmap. A failure stays silent
		// apart from the stack trace.
		if (bm != null) {
			callback.onPicSelected(bm);
		}
	}
}
