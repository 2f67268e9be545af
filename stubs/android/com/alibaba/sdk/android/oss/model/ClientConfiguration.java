// Stand-in for the Alibaba OSS Android SDK: connection settings (kept; local storage needs none).
package com.alibaba.sdk.android.oss.model;

public class ClientConfiguration {
	int connectTimeout, socketTimeout, maxConnections;

	public void setConnectTimeout(int ms) { connectTimeout = ms; }

	public void setSocketTimeout(int ms) { socketTimeout = ms; }

	public void setMaxConnections(int n) { maxConnections = n; }
}
