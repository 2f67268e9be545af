/*
 * Builds unique JPEG file names from an id and a timestamp.
 */
package com.altario.app.util;

public class FileDataUtil {
	private static long last;

	/** id + 时间 的 jpg 文件名，每次不同 */
	public static synchronized String createJpgFileName(String id) {
		long t = System.currentTimeMillis();
		// Two calls within the same millisecond get 1000 and then 1001, so names never repeat
		// within one process. The lock makes this hold across threads.
		if (t <= last) {
			t = last + 1;
		}
		last = t;
		return id + "_" + t + ".jpg";
	}
}
