/*
 * Lets the user create a sports activity from a chosen description and start time. onCreate starts
 * a background load of the selectable descriptions into mDesc4j. onClickDesc offers those
 * descriptions in a menu and writes the pick into tv_desc, and onClickTime opens a date-time
 * picker on tv_time. onClickCreate checks that both fields are non-blank and sends them, with the
 * login id and password, on a worker thread. On success it returns RESULT_OK and closes.
 */
package com.telmetia.app.view.sport;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.R;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SportDesc4j;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.util.DialogWheelUtil;
import com.telmetia.app.view.BaseRunnerActivity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 创建活动
 */
public class SprotCreateActivity extends BaseRunnerActivity {

	@ViewInject(id = R.id.tv_desc, click = "onClickDesc")
	private TextView tv_desc;
	@ViewInject(id = R.id.tv_time, click = "onClickTime")
	private TextView tv_time;
	@ViewInject(id = R.id.btn_create, click = "onClickCreate")
	private Button btn_create;

	/**
	 * Written by the loader thread and read by click handlers on the UI thread. It stays null
	 * until the load returns.
	 */
	private SportDesc4j mDesc4j;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("创建活动");
		setContentView(R.layout.activity_sport_create);
		loadDesc();
	}

	/** 加载可选的活动描述 */
	private void loadDesc() {
		new Thread() {
			public void run() {
				mDesc4j = SportManger.loadSportDesc();
				if (!mDesc4j.isSuccess()) {
					// This runs on the worker thread, so the error toast goes through the
					// UI-thread helper.
					DialogUtil.showToastOnUIThread(ctx, mDesc4j.errorDesc);
				}
			}
		}.start();
	}

	public void onClickDesc(View v) {
		// Covers a load still running (null) as well as a reply with a null or empty list.
		if (mDesc4j == null || mDesc4j.list == null || mDesc4j.list.size() == 0) {
			showToast("暂无可选的活动描述！");
			return;
		}
		// The array is final so that the callback indexes the same array the menu shows.
		final String[] items = mDesc4j.list.toArray(new String[0]);
		DialogUtil.showAlertMenuCust(ctx, "活动描述", items, new MyCallback<Integer>() {
			@Override
			public void onCallback(Integer index) {
				tv_desc.setText(items[index]);
			}
		});
	}

	public void onClickTime(View v) {
		DialogWheelUtil.showDateTimeDlg(ctx, tv_time);
	}

	public void onClickCreate(View v) {
		final String desc = tv_desc.getText().toString().trim();
		final String time = tv_time.getText().toString().trim();
		if (Validator.isBlank(desc)) {
			showToast("请选择活动描述！");
			return;
		}
		if (Validator.isBlank(time)) {
			showToast("请选择开始时间！");
			return;
		}
		final LoginConfig lc = getLoginConfig();
		// The progress dialog is dismissed first in the UI callback, on success and on failure
		// alike.
		DialogUtil.showProgress(ctx);
		new Thread() {
			BaseBeanRunners bb;

			public void run() {
				bb = SportManger.createSport(lc.id, lc.pwd, desc, time);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.dismissProgress();
						if (bb.isSuccess()) {
							showToast("创建活动成功！");
							// The caller sees RESULT_OK only after a successful create. Backing
							// out leaves the default result.
							setResult(RESULT_OK);
							finish();
						} else {
							DialogUtil.showToasMsg(ctx, bb.errorDesc);
						}
					}
				});
			}
		}.start();
	}

}
