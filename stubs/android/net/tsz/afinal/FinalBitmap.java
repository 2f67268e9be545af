// Stand-in for afinal's FinalBitmap: loads images into views. An http(s) URL is fetched off the UI
// thread into a disk cache (files named by the URL's hash in a folder under the configured path; the
// oldest go when over the size), a file path is read as it is; the bitmap is set on the view on the
// UI thread, or the fail image when it can't be had.
package net.tsz.afinal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class FinalBitmap {

	private static FinalBitmap instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** 每个视图最后请求的地址 */
	private final Map<View, String> requests = new WeakHashMap<View, String>();
	private ExecutorService executor;
	private int threadSize = 3;
	private File cacheDir;
	private long cacheSize = 10 * 1024 * 1024;
	private int loadfailRes;

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext();
		cacheDir = new File(this.context.getCacheDir(), "afinal_bitmap");
	}

	public static synchronized FinalBitmap create(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new FinalBitmap(context);
		}
		return instance;
	}

	public FinalBitmap configBitmapLoadThreadSize(int size) {
		threadSize = size;
		return this;
	}

	public FinalBitmap configDiskCachePath(String path) {
		cacheDir = new File(path, "afinal_bitmap");
		return this;
	}

	public FinalBitmap configDiskCacheSize(int size) {
		cacheSize = size;
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailRes = resId;
		return this;
	}

	public void display(View imageView, String uri) {
		display(imageView, uri, null, null);
	}

	public void display(final View imageView, final String uri, Bitmap loadingBitmap, final Bitmap laodfailBitmap) {
		if (loadingBitmap != null) {
			set(imageView, loadingBitmap);
		}
		synchronized (requests) {
			requests.put(imageView, uri);
		}
		synchronized (this) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(threadSize);
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = null;
				try {
					b = load(uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap bm = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (requests) {
							if (uri != requests.get(imageView)) {
								return;// 视图已换了别的地址
							}
						}
						if (bm != null) {
							set(imageView, bm);
						} else if (laodfailBitmap != null) {
							set(imageView, laodfailBitmap);
						} else if (loadfailRes != 0) {
							if (imageView instanceof ImageView) {
								((ImageView) imageView).setImageResource(loadfailRes);
							} else {
								imageView.setBackgroundResource(loadfailRes);
							}
						}
					}
				});
			}
		});
	}

	private void set(View v, Bitmap b) {
		if (v instanceof ImageView) {
			((ImageView) v).setImageBitmap(b);
		} else {
			v.setBackground(new BitmapDrawable(context.getResources(), b));
		}
	}

	/**
	 * Each call decodes the whole file again, because this stub keeps no memory cache and does not
	 * shrink the bitmap to fit the view. afinal's FinalBitmap keeps decoded bitmaps in a memory
	 * cache and scales them down to a configured maximum width and height.
	 */
	private Bitmap load(String uri) throws Exception {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
			return decode(new File(uri.startsWith("file://") ? uri.substring(7) : uri));
		}
		File f = new File(cacheDir, new BigInteger(1, MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))).toString(16));
		if (f.exists()) {
			f.setLastModified(System.currentTimeMillis());
		} else {
			cacheDir.mkdirs();
			File tmp = new File(cacheDir, f.getName() + "." + Thread.currentThread().getId() + ".tmp");
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			try {
				if (conn.getResponseCode() != 200) {
					return null;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			tmp.renameTo(f);
			evict();
		}
		return decode(f);
	}

	private static Bitmap decode(File f) throws Exception {
		if (!f.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/** 超出缓存大小时删除最旧的文件 */
	private synchronized void evict() {
		File[] files = cacheDir.listFiles(new java.io.FileFilter() {
			@Override
			public boolean accept(File f) {
				return !f.getName().endsWith(".tmp");
			}
		});
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length - 1 && total > cacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
