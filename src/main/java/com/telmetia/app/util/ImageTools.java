/*
 * Writes a Bitmap to a file under the given directory, creating the directory as needed. Returns
 * that file, or null on failure.
 */
package com.telmetia.app.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class ImageTools {

	/**
	 * 保存图片到SD卡，按文件名后缀存为PNG或JPEG
	 * @return 写入的文件，失败时为null
	 */
	public static File savePhotoToSDCard(Bitmap photo, String path, String photoName) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File f = new File(dir, photoName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// Only a name ending in .png, in any letter case, is written as lossless PNG. Every
			// other name is written as JPEG at quality 100.
			Bitmap.CompressFormat fmt = photoName.toLowerCase().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			photo.compress(fmt, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is deleted before null is returned, and the finally block
			// still closes the stream.
			f.delete();
			return null;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return f;
	}
}
