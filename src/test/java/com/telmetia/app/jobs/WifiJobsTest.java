/*
 * Runs the treadmill Wi-Fi handover from start to finish under Robolectric. It checks the connect
 * screen with no network, then with a faked Wi-Fi connection, and follows each started intent into
 * the next screen. A local socket plays the treadmill's module: it connects to the port the search
 * screen listens on, sends its name, and reads back the credentials the config screen writes. The
 * steps must run in this order, because each screen is built from the intent the one before it
 * started.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.altario.app.util.PrefManager;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SysManger;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.searchDevice.EasyLinkConfigActivity;
import com.telmetia.app.view.searchDevice.SearchingActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Treadmill Wi-Fi setup: ConnectWifi, Searching (FTC), EasyLinkConfig. */
public class WifiJobsTest extends AppTest {

	@Test
	public void wifiSetupHandsTheNetworkToTheTreadmill() throws Exception {
		// The same barcode upload is repeated at the end, so the MAC the server then returns can
		// be checked.
		SysConfig sc = login("13750000003");
		String bc = "PB-W1", bssid = "02:11:22:33:44:55";
		assertTrue(SysManger.getInstance().uploadBarcode(sc.getMemberId(), bc).isSuccess());
		app.getSysConfig().setBarcode(bc);

		// Wi-Fi not connected: the screen says so
		ActivityController<ConnectWifiActivity> off = Robolectric.buildActivity(ConnectWifiActivity.class).setup();
		// No network has been faked yet, so setup() alone must raise this dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有检测到网络", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		off.pause().stop().destroy();

		// The stubbed EasyLinkWifiManager reads both services, and it reports the SSID only while
		// ConnectivityManager also says Wi-Fi is connected.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID("home-wifi");
		shadowOf(wi).setBSSID(bssid);
		// This address is what WifiInfo.getIpAddress() returns, and it is compared with
		// SearchingActivity.ipAddr below.
		shadowOf(wi).setInetAddress(InetAddress.getByName("192.168.31.23"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);

		ActivityController<ConnectWifiActivity> cw = Robolectric.buildActivity(ConnectWifiActivity.class).setup();
		EditText name = cw.get().findViewById(R.id.et_name);
		assertEquals("home-wifi", name.getText().toString());
		assertFalse(name.isEnabled());
		((EditText) cw.get().findViewById(R.id.et_password)).setText(" secret-88 ");
		cw.get().findViewById(R.id.btn_conn).performClick();
		// getNextStartedActivity consumes the intent, and passing it to buildActivity hands its
		// extras to the search screen.
		Intent si = shadowOf(app).getNextStartedActivity();
		assertEquals(SearchingActivity.class.getName(), si.getComponent().getClassName());

		int port;
		// Binding port 0 gets a free port from the OS, and closing it leaves that port for the FTC
		// listener, which reads ftc.port when it binds.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("ftc.port", String.valueOf(port));
		// the search sends the phone's own address, even before the screen shows
		SearchingActivity.ipAddr = 0;
		ActivityController<SearchingActivity> sa = Robolectric.buildActivity(SearchingActivity.class, si).create();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		assertEquals(wm.getConnectionInfo().getIpAddress(), SearchingActivity.ipAddr);
		sa.start().postCreate(null).resume().visible();
		try (Socket module = new Socket("127.0.0.1", port)) {
			// The timeout bounds the blocking readAllBytes below.
			module.setSoTimeout(15000);
			// The stubbed FTC reader stops at the closing brace, so the module does not need to
			// close its output.
			module.getOutputStream().write("{\"N\":\"PBMOD-01\",\"T\":\"treadmill\"}".getBytes("UTF-8"));
			// The module's answer reaches the screen through a post to the main looper, so the
			// looper is idled until a new activity starts.
			idleUntil("config screen", () -> shadowOf(app).peekNextStartedActivity() != null);
			Intent ci = shadowOf(app).getNextStartedActivity();
			assertEquals(EasyLinkConfigActivity.class.getName(), ci.getComponent().getClassName());
			assertEquals("PBMOD-01", ci.getStringExtra("devicekey"));
			assertTrue(sa.get().isFinishing());
			// The password is saved under the network name as its key.
			assertEquals("secret-88", PrefManager.getString(app, "home-wifi"));

			ActivityController<EasyLinkConfigActivity> ec = Robolectric.buildActivity(EasyLinkConfigActivity.class, ci).setup();
			// readAllBytes returns only at end of stream, so this also needs the config screen to
			// close its end of the socket.
			JSONObject sent = new JSONObject(new String(module.getInputStream().readAllBytes(), "UTF-8"));
			assertEquals("home-wifi", sent.getString("SSID"));
			assertEquals("secret-88", sent.getString("PASSWORD"));
			idleUntil("configured", () -> "跑步机网络配置成功！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			// The MAC stored is the router's BSSID, not the module's.
			assertEquals(bssid, app.getSysConfig().getMac());
			assertEquals(bssid, SysManger.getInstance().uploadBarcode(sc.getMemberId(), bc).mac);
			ec.pause().stop().destroy();
		}
		sa.pause().stop().destroy();
		assertEquals(0, shadowOf(wm).getActiveLockCount()); // the multicast lock is let go
		// the Wi-Fi drops: the network name is emptied and may be typed again
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", name.getText().toString());
		assertTrue(name.isEnabled());
		cw.pause().stop().destroy();
	}
}
