/*
 * Searches for a device to configure by broadcasting the Wi-Fi SSID and password through the
 * FTC_Service singleton while a multicast lock is held. When a device answers, the listener stores
 * the device's data and socket in static maps on EasyLinkConstants and hands over to
 * EasyLinkConfigActivity. The search view's click callback toggles the broadcast through
 * sendPacketData2. A two-minute timer and a Wi-Fi broadcast receiver watch the connection. The
 * static sIsNetworkAlertVisible flag keeps the no-network dialog and the disconnect toast from
 * showing together.
 */
package com.telmetia.app.view.searchDevice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.easylink.android.FirstTimeConfigListener;
import com.easylink.android.utils.EasyLinkConstants;
import com.easylink.android.utils.EasyLinkDialogManager;
import com.easylink.android.utils.EasyLinkUtils;
import com.easylink.android.utils.EasyLinkWifiManager;
import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.PrefManager;
import com.mxchip.ftc_service.FTC_Listener;
import com.mxchip.ftc_service.FTC_Service;
import com.telmetia.app.R;
import com.telmetia.app.view.BaseRunnerActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchingActivity extends BaseRunnerActivity implements FirstTimeConfigListener,
		CompoundButton.OnCheckedChangeListener, TextWatcher {

	@ViewInject(id = R.id.search_device_view)
	private SearchDevicesView search_device_view;

	@ViewInject(id = R.id.lv_data)
	private ListView lv_data = null;

	private static final int NO_NETWORK_DIALOG_ID = 2;

	/**
	 * Static, so the address read here is shared with any other class that reads it.
	 */
	public static int ipAddr;

	private EasyLinkWifiManager mWifiManager = null;
	private EasyLinkDialogManager mDialogManager = null;

	private Timer listTimer = new Timer();
	private Timer timer = new Timer();

	// for Ftc version
	static WifiManager.MulticastLock multicastLock;
	// Service for handling FTC
	private FTC_Service ftcService = null;
	public boolean isNetworkConnecting = false;

	public static boolean sIsNetworkAlertVisible = false;

	private String mPwd = null; // store the password for Ftc mode

	/**
	 * Passed on unchanged to the configuration screen as the "isReg" extra.
	 */
	private boolean mIsReg = false;// true:表示设备注册时配置wifi新标识

	/**
	 * Receives the reply from a device once the settings broadcast reaches it; the socket stays
	 * open and is closed later by clearAll.
	 */
	private FTC_Listener ftc_Listener = new FTC_Listener() {

		@Override
		public void onFTCfinished(Socket s, String data) {
			Log.e("====", "onFTCfinished()");
			// An empty reply is ignored, and searching continues.
			if (!"".equals(data)) {
				// 解析data(主要是要配置的设备的sn,用于配置)
				try {

					JSONObject jsonObject = new JSONObject(data);
					// getString throws JSONException when "N" is absent, so no entry is stored and
					// no screen is opened for such a reply.
					String deviceName = jsonObject.getString("N"); // key:N
					// 主要是要配置的设备的sn
					EasyLinkConstants.findedDevicesList.put(deviceName, data);
					EasyLinkConstants.findedDevicesSocketList.put(deviceName, s);
					Intent configIntent = new Intent(ctx, EasyLinkConfigActivity.class);
					configIntent.putExtra("pwd", mPwd);
					configIntent.putExtra("SSID", mSSID);
					configIntent.putExtra("devicekey", deviceName);
					configIntent.putExtra("isReg", mIsReg);
					startActivity(configIntent);
					// The activity closes once configuration is handed over, so only the first
					// valid reply opens the next screen.
					finish();

					// Stores the password under the SSID as its key, so a later session can look
					// it up by network name.
					PrefManager.saveString(ctx, mSSID, mPwd);// 保存配置到本地

				} catch (JSONException e1) {
					e1.printStackTrace();

				}

			}
		}

		@Override
		public void isSmallMTU(int MTU) {

		}
	};

	private boolean isKeyChecked = false;
	private String mSSID;

	int textCount = 0;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				showConnectionSuccess(6);
				break;
			case 7:
				showFailureAlert(7);
				break;
			case 8:
				showConnectionTimedOut(8);
				break;
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_device);
		// Drawing is enabled explicitly so that the view's own onDraw runs.
		search_device_view.setWillNotDraw(false);

		Intent i = getIntent();
		mPwd = i.getStringExtra("pwd");
		mSSID = i.getStringExtra("ssid");
		mIsReg = getIntent().getBooleanExtra("isReg", false);
		EasyLinkUtils.setProtraitOrientationEnabled(this);

		// Only created here; sendPacketData2 acquires it and releases it.
		multicastLock = ((WifiManager) getSystemService(getApplicationContext().WIFI_SERVICE))
				.createMulticastLock("multicast.test");
		// ctx must be set before the timer, listener and dialogs use it.
		ctx = this;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		registerReceiver(broadcastReceiver, intentFilter);
		// First check after 1 s, then every 120 s. The check runs on the UI thread because it
		// touches the Wi-Fi manager and shows a toast.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				SearchingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!sIsNetworkAlertVisible && !getWiFiManagerInstance().isWifiConnected()) {
							DialogUtil.showToastOnUIThread(ctx, "网络连接断开！");
						}
					}
				});
			}

		}, 1000, 120000L);

		// The view starts in the searching state to match the broadcast started at the end of
		// onCreate.
		search_device_view.setSearching(true);
		search_device_view.setOnClickCallback(new MyCallback<Boolean>() {

			@Override
			public void onCallback(Boolean isSearching) {
				sendPacketData2(isSearching);
			}
		});

		sendPacketData2(true);
	}

	/**
	 * The manager is created lazily. sendPacketData2 reads the phone's address through it into the
	 * static ipAddr before each transmission.
	 */
	public EasyLinkWifiManager getWiFiManagerInstance() {
		if (mWifiManager == null) {
			mWifiManager = new EasyLinkWifiManager(this);
			// Only the first call reads the address here; sendPacketData2 reads it again before
			// each transmission.
			ipAddr = mWifiManager.getCurrentIpAddressConnectedInt();
		}
		return mWifiManager;
	}

	/**
	 * true starts the broadcast and false stops it. Any exception, for example from the lock or
	 * the service, is shown as a toast and does not propagate.
	 */
	private void sendPacketData2(final boolean isSearching) {// for FTC
		// 开始/停止透传
		try {

			if (isSearching) {

				ftcService = FTC_Service.getInstence();

				// Held while transmitting so the device's multicast reply can be received.
				multicastLock.acquire();

				ipAddr = getWiFiManagerInstance().getCurrentIpAddressConnectedInt();
				// The listener passed here is ftc_Listener, which takes over when a device
				// replies.
				ftcService.transmitSettings(mSSID, mPwd, ipAddr, ftc_Listener);
			} else {
				stopPacketData2();

				multicastLock.release();
			}

		} catch (Exception e) {
			showToast("发送数据包出错" + e.getMessage());
			e.printStackTrace();
		}

	}

	private void stopPacketData2() {
		// 停止透传
		try {
			// Exceptions are swallowed, so this is also called from onStop, onDestroy and back
			// without checking whether a transmission is running.
			ftcService.stopTransmitting();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!EasyLinkUtils.isScreenXLarge(getApplicationContext())) {

		}

	}

	@Override
	public void onFirstTimeConfigEvent(final FtcEvent event, final Exception exception) {

		try {
			// An exception thrown while printing the trace, including a null argument, is
			// swallowed so that the event is still dispatched.
			exception.printStackTrace();
		} catch (final Exception e) {
		}
		switch (event) {
		case FTC_ERROR:
			handler.sendEmptyMessage(7);
			break;
		case FTC_SUCCESS:
			handler.sendEmptyMessage(6);
			break;
		case FTC_TIMEOUT:
			handler.sendEmptyMessage(8);
			break;
		default:
			break;
		}
	}

	private void showConnectionTimedOut(final int dialogType) {
		if (mDialogManager == null) {
			mDialogManager = new EasyLinkDialogManager(ctx);
		}
		mDialogManager.showCustomAlertDialog(dialogType);
	}

	private void showFailureAlert(final int dialogType) {
		if (mDialogManager == null) {
			mDialogManager = new EasyLinkDialogManager(ctx);
		}

		mDialogManager.showCustomAlertDialog(dialogType);
	}

	private void showConnectionSuccess(final int dialogType) {
		if (mDialogManager == null) {
			mDialogManager = new EasyLinkDialogManager(ctx);
		}

		mDialogManager.showCustomAlertDialog(dialogType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!sIsNetworkAlertVisible) {
			// isNetworkConnecting is set only by the receiver after a CONNECTED state, so once
			// set, this dialog is no longer shown.
			if (!isNetworkConnecting && !getWiFiManagerInstance().isWifiConnected()) {
				showDialog(NO_NETWORK_DIALOG_ID);
			}
			sIsNetworkAlertVisible = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops transmitting but keeps the multicast lock; onDestroy releases it if still held.
		stopPacketData2(); // to stop multi-cast
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		isKeyChecked = isChecked;

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listTimer.cancel();
		timer.cancel();
		unregisterReceiver(broadcastReceiver);
		stopPacketData2(); // to stop multi-cast
		// Checked first because releasing a lock that is not held throws.
		if (multicastLock.isHeld()) {
			multicastLock.release();
		}
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		// The flag is static, so it is cleared here so a later instance does not start with the
		// alert marked visible.
		sIsNetworkAlertVisible = false;
	}

	private AlertDialog alert = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			// Only one alert is kept; any earlier one is dismissed before a new one replaces it.
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
		} catch (Exception e) {
		}
		switch (id) {
		case NO_NETWORK_DIALOG_ID:
			// Set before the dialog shows so the timer and onResume skip their own warnings; the
			// OK button clears it.
			sIsNetworkAlertVisible = true;
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setCancelable(true).setTitle("友情提示").setMessage("没有检测到网络").setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							sIsNetworkAlertVisible = false;
						}
					});
			// The dialog is built and shown here directly.
			alert = builder1.create();
			alert.show();
			break;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A supplicant disconnect ends the search with a toast, whatever the other checks
			// give.
			if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				if (!intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
					if (!sIsNetworkAlertVisible && !getWiFiManagerInstance().isWifiConnected()) {
					}
					showToast("请重新输入SSID");
					finish();
				}
			} 
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo myNetInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (myNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				}

				// Only CONNECTED sets the flag, and no code here sets it back to false.
				if (myNetInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
					isNetworkConnecting = true;
				}
			}
		}
	};

	/**
	 * Sends "{}" to each stored device socket and then closes it. An IOException on one socket is
	 * logged, the socket closed, and the loop moves on.
	 */
	private void clearAll() {
		for (Map.Entry<String, Socket> entry : EasyLinkConstants.findedDevicesSocketList.entrySet()) {
			Socket socket;
			try {
				socket = entry.getValue();
				if (socket != null) {
					OutputStream oStream = socket.getOutputStream();
					// 向设备发送一个空json
					oStream.write("{}".getBytes());
					oStream.close();
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					entry.getValue().close();
				} catch (IOException e2) {
				}
			}

		}

		// Both maps are emptied after the loop, even for entries whose socket failed, so the next
		// search starts with no devices.
		EasyLinkConstants.findedDevicesList.clear();
		EasyLinkConstants.findedDevicesSocketList.clear();
	}

	/**
	 * Order: stop broadcasting, then close the device sockets, then close the screen.
	 */
	private void back() {
		stopPacketData2(); // to stop multi-cast
		clearAll();
		finish();
	}

	@Override
	public void onBackPressed() {

		back();
	}

}
