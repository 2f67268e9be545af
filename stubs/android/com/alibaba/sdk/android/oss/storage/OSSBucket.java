// Stand-in for the Alibaba OSS Android SDK: a bucket by name.
package com.alibaba.sdk.android.oss.storage;

public class OSSBucket {
	final String name;

	public OSSBucket(String name) { this.name = name; }

	public String getBucketName() { return name; }
}
