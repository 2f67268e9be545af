// Stand-in for the EasyLink Android library: the result dialogs (6 connected, 7 failed, 8 timed out).
package com.easylink.android.utils;

import android.app.AlertDialog;
import android.content.Context;

public class EasyLinkDialogManager {
	private final Context ctx;

	public EasyLinkDialogManager(Context ctx) {
		this.ctx = ctx;
	}

	public void showCustomAlertDialog(int type) {
		String msg = type == 6 ? "设备已连接" : type == 7 ? "配置失败" : type == 8 ? "连接超时" : "未知状态";
		new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("确定", null).show();
	}
}
