// Stand-in for the Alibaba OSS Android SDK: hands out the one OSSService.
package com.alibaba.sdk.android.oss;

public class OSSServiceProvider {
	private static OSSService service;

	public static synchronized OSSService getService() {
		if (service == null) service = new OSSService();
		return service;
	}
}
