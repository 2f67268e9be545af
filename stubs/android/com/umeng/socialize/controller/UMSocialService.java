// Stand-in for the Umeng social SDK: sign-in and share. No platform is reached. The account of a platform
// comes from system properties umeng.<platform>.<key> (platform = qq, weixin, sina, ...): umeng.<p>.uid
// names it (unset: the authorisation fails) and every umeng.<p>.<key> is a key of its user info. A share is
// logged and reported done (on WEIXIN).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SnsPostListener;
import com.umeng.socialize.controller.listener.UMAuthListener;
import com.umeng.socialize.controller.listener.UMDataListener;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
	private String title, content, image, targetUrl;

	UMSocialService() {
	}

	private static String prefix(SHARE_MEDIA p) {
		return "umeng." + p.name().toLowerCase() + ".";
	}

	public void doOauthVerify(Context ctx, SHARE_MEDIA platform, UMAuthListener listener) {
		String uid = System.getProperty(prefix(platform) + "uid", "");
		if (uid.isEmpty()) {
			listener.onError(new Exception("no account set for " + platform), platform);
			return;
		}
		Bundle b = new Bundle();
		b.putString("uid", uid);
		listener.onComplete(b, platform);
	}

	public void getPlatformInfo(Context ctx, SHARE_MEDIA platform, UMDataListener listener) {
		String prefix = prefix(platform);
		if (System.getProperty(prefix + "uid", "").isEmpty()) {
			listener.onComplete(40000, null);
			return;
		}
		Map<String, Object> info = new HashMap<String, Object>();
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith(prefix))
				info.put(name.substring(prefix.length()), System.getProperty(name));
		listener.onComplete(200, info);
	}

	public void setShareTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String content) {
		this.content = content;
	}

	public void setShareImage(String imageUrl) {
		image = imageUrl;
	}

	public void setTargetUrl(String url) {
		targetUrl = url;
	}

	public void openShare(Activity activity, SnsPostListener listener) {
		SHARE_MEDIA p = SHARE_MEDIA.WEIXIN;
		Log.i("UMSocialService", "share to " + p + ": title=" + title + " content=" + content + " image=" + image + " url=" + targetUrl);
		if (listener != null)
			listener.onComplete(p, 200);
	}
}
