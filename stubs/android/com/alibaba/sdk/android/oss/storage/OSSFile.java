// Stand-in for the Alibaba OSS Android SDK: uploads a local file as an object. The "cloud" is a local folder:
// system property oss.dir (default <java.io.tmpdir>/oss), then the bucket, then the object key.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OSSFile {
	private final OSSBucket bucket;
	private final String objectKey;
	private File source;
	private String contentType;

	public OSSFile(OSSBucket bucket, String objectKey) {
		this.bucket = bucket;
		this.objectKey = objectKey;
	}

	public void setUploadFilePath(String path, String contentType) throws FileNotFoundException {
		File f = new File(path);
		if (!f.isFile()) throw new FileNotFoundException(path);
		source = f;
		this.contentType = contentType;
	}

	/**
	 * Nothing set on OSSService (token generator, host, ACL) is used here. The bytes are copied
	 * locally with no signing or network call, while the SDK sends the object to the OSS service.
	 */
	public void ResumableUploadInBackground(final SaveCallback callback) {
		new Thread("oss-upload") {
			public void run() {
				File target = new File(new File(System.getProperty("oss.dir", new File(System.getProperty("java.io.tmpdir"), "oss").getPath()), bucket.getBucketName()), objectKey);
				int total = (int) source.length(), done = 0;
				try {
					target.getParentFile().mkdirs();
					try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) {
							out.write(buf, 0, n);
							done += n;
							callback.onProgress(objectKey, done, total);
						}
					}
				} catch (Exception e) {
					callback.onFailure(objectKey, new OSSException("upload of " + objectKey + " failed", e));
					return;
				}
				callback.onSuccess(objectKey);
			}
		}.start();
	}
}
