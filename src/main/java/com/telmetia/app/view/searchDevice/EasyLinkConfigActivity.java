/*
 * Finishes Wi-Fi setup of a discovered treadmill module and binds the treadmill to the router. The
 * launching Intent supplies the SSID, password and device key. config runs on a worker thread: it
 * writes the SSID and password as JSON over the socket stored for that key, removes the device
 * from the shared discovery maps, then asks SysManger to bind the barcode to the router's BSSID.
 * The result goes back to the UI thread, which saves the MAC and restarts MainActivity on success,
 * or shows the error.
 */
package com.telmetia.app.view.searchDevice;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easylink.android.utils.EasyLinkConstants;
import com.telmetia.app.R;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SysManger;
import com.telmetia.app.view.BaseRunnerActivity;
import com.telmetia.app.view.MainActivity;

import java.io.OutputStream;
import java.net.Socket;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 完成已找到的跑步机WiFi模块的配置，并把跑步机与路由器绑定
 */
public class EasyLinkConfigActivity extends BaseRunnerActivity {

	@ViewInject(id = R.id.pb_config)
	private ProgressBar pb_config;
	@ViewInject(id = R.id.tv_msg)
	private TextView tv_msg;

	private String mPwd;
	private String mSSID;
	private String mDeviceKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("配置跑步机");
		setContentView(R.layout.activity_easylink_config);
		Intent i = getIntent();
		mPwd = i.getStringExtra("pwd");
		mSSID = i.getStringExtra("SSID");
		mDeviceKey = i.getStringExtra("devicekey");
		config();
	}

	private void config() {
		// 路由器的MAC（手机当前连接的热点）
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The BSSID is the access point MAC of the phone's current connection. It is read on the
		// UI thread before the worker starts, so it names the router the phone is on when this
		// screen opens.
		final String mac = wm.getConnectionInfo().getBSSID();
		final SysConfig sc = getSysConfig();
		final String memberId = getLoginConfig().id;
		new Thread() {
			// bb is written on the worker and read in the posted Runnable. Both the success path
			// and the catch assign it before the post.
			BaseBeanRunners bb;

			public void run() {
				// 向模块发送网络配置，结束配置
				Socket s = EasyLinkConstants.findedDevicesSocketList.get(mDeviceKey);
				try {
					JSONObject j = new JSONObject();
					j.put("SSID", mSSID);
					j.put("PASSWORD", mPwd);
					OutputStream os = s.getOutputStream();
					// A failure in building, writing, closing or binding lands in the catch and
					// becomes error code -1 with a communication message.
					os.write(j.toString().getBytes("UTF-8"));
					os.flush();
					s.close();
					// The device is removed from both discovery maps only after a successful write
					// and close.
					EasyLinkConstants.findedDevicesList.remove(mDeviceKey);
					EasyLinkConstants.findedDevicesSocketList.remove(mDeviceKey);
					// 绑定跑步机与路由器
					bb = SysManger.getInstance().saveBarcodeidRoutemac(memberId, sc.getBarcode(), mac);
				} catch (Exception e) {
					e.printStackTrace();
					bb = new BaseBeanRunners(-1, "与跑步机通信失败！");
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pb_config.setVisibility(View.GONE);
						if (bb.isSuccess()) {
							// The MAC is stored in the saved config only when binding succeeds.
							sc.setMac(mac);
							getMyApplication().saveSysConfig(sc);
							showToast("跑步机网络配置成功！");
							Intent i = new Intent(ctx, MainActivity.class);
							// NEW_TASK together with CLEAR_TASK removes the whole back stack, so
							// Back from MainActivity does not return to the setup screens.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
							finish();
						} else {
							tv_msg.setText("配置失败：" + bb.errorDesc);
						}
					}
				});
			}
		}.start();
	}

}
