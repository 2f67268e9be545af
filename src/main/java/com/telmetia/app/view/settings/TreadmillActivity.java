/*
 * Settings screen for the treadmill. It shows whether the application reports the device online
 * and offers buttons to scan a code or set up Wi-Fi. The status text is set once in onCreate from
 * mApp.isPberOnLine. The ViewInject click attributes name onClickWifi and onClickCapture by
 * string, so those methods must keep their names and View parameter.
 */
package com.telmetia.app.view.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.view.BaseRunnerActivity;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.sport.CaptureActivity;

import net.tsz.afinal.annotation.view.ViewInject;

public class TreadmillActivity extends BaseRunnerActivity {

	@ViewInject(id = R.id.ll_top, click = "onClickWifi")
	private View ll_top;

	@ViewInject(id = R.id.tv_wifi)
	private TextView tv_wifi;

	private MyApplication mApp;

	@ViewInject(id = R.id.btn_capture, click = "onClickCapture")
	private Button btn_capture;

	private SysConfig mConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tradmill);

		mApp = getMyApplication();
		setTitle("我的跑步机");

		mConfig = getSysConfig();

		setUIStatus(mConfig);
	}

	private void setUIStatus(SysConfig mConfig) {
		// Only the application's online state decides the label; the SysConfig argument is not
		// read.
		if (mApp.isPberOnLine()) {
			tv_wifi.setText("已连接");
		} else {
			tv_wifi.setText("未连接");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Bound through the btn_capture annotation; it opens CaptureActivity without finishing this
	 * screen.
	 */
	public void onClickCapture(View v) {
		Intent i = new Intent(ctx, CaptureActivity.class);
		startActivity(i);
	}

	/**
	 * Tapping the whole top row, not just its text, opens ConnectWifiActivity.
	 */
	public void onClickWifi(View v) {
		Intent i = new Intent(ctx, ConnectWifiActivity.class);
		startActivity(i);
	}

}
