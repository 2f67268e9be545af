// Stand-in for the EasyLink Android library: the first-time-config event callback.
package com.easylink.android;

public interface FirstTimeConfigListener {
	enum FtcEvent {
		FTC_ERROR, FTC_SUCCESS, FTC_TIMEOUT
	}

	void onFirstTimeConfigEvent(FtcEvent event, Exception exception);
}
