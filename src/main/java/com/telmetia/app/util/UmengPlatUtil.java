/*
 * Wraps the Umeng social service for third-party login, sharing and screen capture. getInstance
 * keeps one shared instance and rebinds it to the given Activity on every call. showShareWin uses
 * that bound Activity, so getInstance must run first with the current screen. doOauthVerify chains
 * authorization into a profile fetch and passes the uid and profile map to the caller's
 * UmCallback. On failure it dismisses the progress dialog and shows a toast instead.
 */
package com.telmetia.app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SnsPostListener;
import com.umeng.socialize.controller.listener.UMAuthListener;
import com.umeng.socialize.controller.listener.UMDataListener;

import java.util.Map;

/**
 * 友盟：第三方登录、分享、截屏
 */
public class UmengPlatUtil {

	/**
	 * Receives the platform uid from authorization and the profile map from the info request. It
	 * is called only when both steps succeed.
	 */
	public interface UmCallback {
		void onCallback(String uid, Map info);
	}

	private static UmengPlatUtil instance;
	/**
	 * A single social service instance shared by login and sharing, since the singleton holds it
	 * for its whole life.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	private Activity mActivity;

	public static UmengPlatUtil getInstance(Activity act) {
		if (instance == null) {
			instance = new UmengPlatUtil();
		}
		instance.mActivity = act;
		return instance;
	}

	/** 授权后读取平台用户信息，交给回调 */
	public void doOauthVerify(final Activity act, final SHARE_MEDIA platform, final UmCallback callback) {
		mController.doOauthVerify(act, platform, new UMAuthListener() {
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA p) {
				// The uid is taken from the authorization bundle before the second request,
				// because the info listener receives only the profile map.
				final String uid = value.getString("uid");
				mController.getPlatformInfo(act, platform, new UMDataListener() {
					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Only status 200 with a non-null map counts as success. This branch does
						// not dismiss the progress dialog; only the failure branches do.
						if (status == 200 && info != null) {
							callback.onCallback(uid, info);
						} else {
							DialogUtil.dismissProgress();
							DialogUtil.showToasMsg(act, "获取用户信息失败！");
						}
					}
				});
			}

			@Override
			public void onError(Exception e, SHARE_MEDIA p) {
				DialogUtil.dismissProgress();
				DialogUtil.showToasMsg(act, "授权失败！");
			}
		});
	}

	/** 打开分享窗口 */
	public void showShareWin(String title, String text, String imageUrl, String targetUrl) {
		// Title, text, image and target URL are set on the shared service before openShare, so
		// they carry over into later shares until they are overwritten.
		mController.setShareTitle(title);
		mController.setShareContent(text);
		mController.setShareImage(imageUrl);
		mController.setTargetUrl(targetUrl);
		mController.openShare(mActivity, new SnsPostListener() {
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode) {
				// Result code 200 shows a success toast; any other code shows a failure toast.
				DialogUtil.showToasMsg(mActivity, eCode == 200 ? "分享成功" : "分享失败");
			}
		});
	}

	/** 截屏：窗口画到Bitmap，失败时回调null */
	public static void shotScreen(Activity act, MyCallback<Bitmap> callback) {
		Bitmap b = null;
		try {
			View v = act.getWindow().getDecorView();
			// Before layout the decor view has zero size, which createBitmap cannot accept, so in
			// that case the callback receives null.
			if (v.getWidth() > 0 && v.getHeight() > 0) {
				b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
				v.draw(new Canvas(b));
			}
		} catch (Exception e) {
			e.printStackTrace();
			b = null;
		}
		// The callback always runs, synchronously on the calling thread, with either the bitmap or
		// null.
		callback.onCallback(b);
	}
}
