package com.altario.app.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

/**
 * 无标题栏的界面基类
 */
public class NoTitleActivity extends BaseFragmentActivity {

	/**
	 * Activity base without a title bar, adding network and storage checks that show a toast on
	 * failure.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature must be requested before any content is set, so this comes before
		// super.onCreate and any subclass setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	/** 检查网络，无连接时提示 */
	public boolean validateInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null result means no active network, and it is treated like a disconnected one.
		if (info == null || !info.isConnected()) {
			showToast("网络不可用，请检查网络设置！");
			return false;
		}
		return true;
	}

	/** 检查存储卡 */
	public void checkMemoryCard() {
		// Only reports the problem; callers get no result.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showToast("存储卡不可用，请检查存储卡！");
		}
	}
}
