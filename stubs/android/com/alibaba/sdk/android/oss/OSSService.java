// Stand-in for the Alibaba OSS Android SDK (com.alibaba.sdk.android.oss): the service settings FileManager makes
// and the bucket/file handles it asks for. Uploads are stored on local disk (see storage.OSSFile).
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

public class OSSService {
	Context context;
	TokenGenerator tokenGenerator;
	String hostId;
	long standardTimeSec;
	AccessControlList acl;
	ClientConfiguration conf;

	public void setApplicationContext(Context c) { context = c; }

	public void setGlobalDefaultTokenGenerator(TokenGenerator g) { tokenGenerator = g; }

	public void setGlobalDefaultHostId(String h) { hostId = h; }

	public void setCustomStandardTimeWithEpochSec(long sec) { standardTimeSec = sec; }

	public void setGlobalDefaultACL(AccessControlList a) { acl = a; }

	public void setClientConfiguration(ClientConfiguration c) { conf = c; }

	public OSSBucket getOssBucket(String name) { return new OSSBucket(name); }

	public OSSFile getOssFile(OSSBucket bucket, String objectKey) { return new OSSFile(bucket, objectKey); }
}
