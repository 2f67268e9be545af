// Stand-in for the Umeng social SDK: the answer to an authorisation; the Bundle holds "uid".
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMAuthListener {
	void onComplete(Bundle value, SHARE_MEDIA platform);

	void onError(Exception e, SHARE_MEDIA platform);
}
