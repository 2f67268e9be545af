// Stand-in for the Umeng social SDK: the answer to a share (eCode 200 = done).
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface SnsPostListener {
	void onComplete(SHARE_MEDIA platform, int eCode);
}
