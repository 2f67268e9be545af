/*
 * Static helpers for dialogs, menus and toasts on an Activity. Button or item choices come back
 * through MyCallback: true for the positive button, false for the negative, and an item's index
 * for lists and menus. A single progress dialog is held in a static field, so that showProgress
 * replaces any earlier one and dismissProgress closes whichever is current. The OnUIThread
 * variants post to the activity's UI thread, so they can be called from worker threads.
 */
package com.altario.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.altario.app.core.MyCallback;

import java.util.List;

/**
 * 对话框、提示工具
 */
public class DialogUtil {

	/**
	 * This one field is shared across all activities. It holds the last dialog shown and is null
	 * after dismissal.
	 */
	private static ProgressDialog mProgress;

	/** 显示进度框（同时只有一个） */
	public static void showProgress(Activity ctx) {
		// Closing the old dialog first stops two progress dialogs from stacking up.
		dismissProgress();
		mProgress = new ProgressDialog(ctx);
		mProgress.setMessage("请稍候...");
		mProgress.show();
	}

	public static void dismissProgress() {
		if (mProgress != null) {
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
			// The field is cleared even when the dialog was no longer showing, so it does not keep
			// a finished activity's dialog.
			mProgress = null;
		}
	}

	public static void showAlertOkCancel(Activity ctx, String msg, MyCallback<Boolean> callback) {
		showAlert(ctx, msg, "确定", "取消", callback);
	}

	public static void showAlertYesNo(Activity ctx, String msg, MyCallback<Boolean> callback) {
		showAlert(ctx, msg, "是", "否", callback);
	}

	/** 在UI线程中弹出 */
	public static void showAlertYesOrNoOnUIThread(final Activity ctx, final String msg,
			final MyCallback<Boolean> callback) {
		// The dialog is built inside the posted Runnable, so the builder runs on the UI thread
		// whatever thread called this.
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				showAlertYesNo(ctx, msg, callback);
			}
		});
	}

	/**
	 * The shared builder behind the Ok/Cancel and Yes/No dialogs, which differ only in their
	 * button labels.
	 */
	private static void showAlert(Activity ctx, String msg, String yes, String no,
			final MyCallback<Boolean> callback) {
		new AlertDialog.Builder(ctx).setTitle("提示").setMessage(msg)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						callback.onCallback(true);
					}
				}).setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						callback.onCallback(false);
					}
				}).show();
	}

	/** 选择列表，回调选中的序号 */
	public static void showAlertMenuCust(Activity ctx, String title, String[] items,
			final MyCallback<Integer> callback) {
		new AlertDialog.Builder(ctx).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// which is the index of the chosen entry in items.
						callback.onCallback(which);
					}
				}).show();
	}

	/** 下拉菜单 */
	public static void showMenuDown(Activity ctx, View anchor, List<String> items,
			final MyCallback<Integer> callback) {
		PopupMenu menu = new PopupMenu(ctx, anchor);
		for (int i = 0; i < items.size(); i++) {
			// Each entry's id and order are set to its list index, so onMenuItemClick can return
			// that index through getItemId().
			menu.getMenu().add(0, i, i, items.get(i));
		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				callback.onCallback(item.getItemId());
				// Returning true marks the click as handled.
				return true;
			}
		});
		menu.show();
	}

	/**
	 * Shows the message briefly; showToastCust shows it for the long duration instead.
	 */
	public static void showToasMsg(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToastCust(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	public static void showToastOnUIThread(final Activity ctx, final String msg) {
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				showToasMsg(ctx, msg);
			}
		});
	}
}
