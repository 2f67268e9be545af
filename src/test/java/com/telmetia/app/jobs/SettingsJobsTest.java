/*
 * Drives the settings tab, the treadmill maintenance screen and push delivery under Robolectric,
 * against the stub server and its TCP bridge. The first two tests log in a phone number first, so
 * the stored SysConfig and the server rows belong to that runner. The switch test checks three
 * sources after every click: the icon drawables, the single local SysConfig row and a fresh login
 * response from the server. The maintenance test records a short run through the bridge before it
 * opens the screen. The push test flips the stored notice flag between two deliveries.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.altario.app.util.RequestUtil;
import com.altario.app.util.TcpUtil;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.PberMaintain;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.sport.CaptureActivity;

import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Settings tab, treadmill maintenance, push message to notification. */
public class SettingsJobsTest extends AppTest {

	@Test
	public void settingsSwitchesAndEntries() throws Exception {
		// The same phone is used for the app login and for the server query that assertSwitches
		// repeats after each click.
		String phone = "13750000001";
		login(phone);
		// indexTab 3 opens the main screen on the settings tab, and setup() takes the activity
		// through create, start and resume.
		MainActivity m = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("indexTab", 3)).setup().get();
		// Drains every activity started during setup, so the next getNextStartedActivity in opened
		// returns only what the click launched.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// Each opened call clicks one entry and reads the one intent that click started.
		assertEquals(CaptureActivity.class.getName(), opened(m, R.id.ll_qr));
		assertEquals(ConnectWifiActivity.class.getName(), opened(m, R.id.ll_wifi));
		assertEquals(FormUserInfoActivity.class.getName(), opened(m, R.id.ll_userinfo));
		// no treadmill bound yet: maintenance offers the QR scan instead
		m.findViewById(R.id.ll_maintain).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no barcode stored, the maintenance click shows this not-bound dialog instead of
		// opening the screen.
		assertTrue(shadowOf(d).getMessage().toString().contains("尚未绑定跑步机"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work the button posted, so the scan screen's intent exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Setting a barcode on the in-memory config is enough for the same click to open the
		// maintenance screen.
		app.getSysConfig().setBarcode("PB-S1");
		assertEquals(PberMaintain.class.getName(), opened(m, R.id.ll_maintain));

		// the server's defaults are all "1": three switches off, sound on again
		int[] clicks = { R.id.iv_maintain_notice, R.id.iv_sound, R.id.iv_sys_notice, R.id.iv_sound };
		// Starting from 1,1,1: maintenance gives 0,1,1, sound gives 0,0,1, notices gives 0,0,0,
		// and sound again gives 0,1,0. Each triple is in the order assertSwitches checks:
		// maintenance, sound, notices.
		String[] states = { "0,1,1", "0,0,1", "0,0,0", "0,1,0" };
		for (int i = 0; i < 4; i++) {
			m.findViewById(clicks[i]).performClick();
			assertSwitches(m, phone, states[i].split(","));
		}
	}

	private String opened(MainActivity m, int id) {
		// getNextStartedActivity returns null when the click started nothing, so this line then
		// throws rather than asserting.
		m.findViewById(id).performClick();
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/** The icons, the stored row and the server agree on maintenance, sound, notices. */
	private void assertSwitches(MainActivity m, String phone, String[] want) {
		int[] ids = { R.id.iv_maintain_notice, R.id.iv_sound, R.id.iv_sys_notice };
		for (int i = 0; i < 3; i++) {
			// getCreatedFromResId gives the resource the drawable was loaded from: "0" expects
			// switch_off, anything else switch_on. The index i in the message names the switch
			// that failed.
			int res = shadowOf(((ImageView) m.findViewById(ids[i])).getDrawable()).getCreatedFromResId();
			assertEquals(i + "", "0".equals(want[i]) ? R.mipmap.switch_off : R.mipmap.switch_on, res);
		}
		List<SysConfig> rows = app.getFinalDb().findAll(SysConfig.class);
		// Exactly one row: a toggle must update the stored config rather than insert another.
		assertEquals(1, rows.size());
		SysConfig row = rows.get(0);
		assertEquals(String.join(",", want), row.getIsMaintenance() + "," + row.getIsOpenSound() + "," + row.getIsRecevice());
		// The server copy updates asynchronously, so the check is polled. Each poll logs in again
		// with the stub's SMS code and loginType 0, then parses the response as a SysConfig to
		// read the three flags.
		idleUntil("server settings " + String.join(",", want), () -> {
			Map<String, String> q = new HashMap<String, String>();
			q.put("phone", phone);
			q.put("pwd", StubServers.smsCode(phone));
			q.put("loginType", "0");
			SysConfig s = new Gson().fromJson(RequestUtil.postJson(StubServers.host() + "/pberServer/services/login/loginRequest", q),
					SysConfig.class);
			return (s.getIsMaintenance() + "," + s.getIsOpenSound() + "," + s.getIsRecevice()).equals(String.join(",", want));
		});
	}

	@Test
	public void maintenanceShowsTheTreadmillTotals() throws Exception {
		// login returns the config whose member id is sent with the bridge login, which ties the
		// run to this runner.
		SysConfig sc = login("13750000002");
		String bc = "PB-M1";
		try (Socket s = new Socket("127.0.0.1", StubServers.bridgePort())) {
			// A 15-second read timeout makes await fail with an exception instead of blocking
			// forever.
			s.setSoTimeout(15000);
			TcpUtil.sendData(s, "FFFE", "{'cmd':'login','barcodeid':'" + bc + "','memberid':'" + sc.getMemberId() + "'}");
			// Starts the belt at speed 10. Waiting for a frame with time 2 below ensures at least
			// two seconds have been recorded before the stop.
			TcpUtil.sendData(s, "FFFE", "{'cmd':'PBJ_START','params':['10','0']}");
			await(s.getInputStream(), "\"time\":2,");
			TcpUtil.sendData(s, "FFFE", "{'cmd':'PBJ_STOP'}");
			// Waiting for the stop acknowledgement lets the run be stored before the screens ask
			// for totals.
			await(s.getInputStream(), "PBJ_STOP");
		}
		// a treadmill the server does not know: nothing shown, no failure toast
		app.getSysConfig().setBarcode("PB-NONE");
		PberMaintain a = Robolectric.buildActivity(PberMaintain.class).setup().get();
		// The dialog closing marks the end of the totals request, so the checks below see its
		// final result.
		idleUntil("unknown treadmill", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0", text(a.getWindow().getDecorView(), R.id.tv_distance));
		assertNotEquals("获取跑步机信息失败！", ShadowToast.getTextOfLatestToast());

		// 2 to 5 seconds at 10 km/h: 0.006 to 0.014 km, a few seconds in hours
		app.getSysConfig().setBarcode(bc);
		PberMaintain b = Robolectric.buildActivity(PberMaintain.class).setup().get();
		View v = b.getWindow().getDecorView();
		idleUntil("totals", () -> !"0".equals(text(v, R.id.tv_distance)));
		// 10 km/h for 2 to 5 s is 0.0056 to 0.0139 km, and both ends round to 0.01 at two
		// decimals.
		assertEquals("0.01", text(v, R.id.tv_distance));
		// Time is shown in hours: 5 s is about 0.0014 h, which shows as 0.00.
		assertEquals("0.00", text(v, R.id.tv_time));
		assertEquals(View.GONE, v.findViewById(R.id.btn_sug).getVisibility());
	}

	/** Reads the bridge's frames until the text shows up. */
	private static void await(InputStream in, String what) throws Exception {
		// Bytes are appended as chars, so only ASCII targets match reliably. The whole buffer is
		// searched each time, so a target split across frames is still found. -1 means the bridge
		// closed, and the socket timeout ends a silent wait.
		StringBuilder sb = new StringBuilder();
		while (sb.indexOf(what) < 0) {
			int c = in.read();
			assertNotEquals("bridge closed before " + what, -1, c);
			sb.append((char) c);
		}
	}

	@Test
	public void pushMessageBecomesANotificationWhileNoticesAreOn() throws Exception {
		// A fresh config with notices on is saved without any login, because delivery only reads
		// this flag.
		SysConfig sc = new SysConfig();
		sc.setIsRecevice("1");
		app.saveSysConfig(sc);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Simulates a push arriving: the UTF-8 payload with a task id and a message id.
		PushManager.getInstance().deliver(app, "今晚八点约跑".getBytes("UTF-8"), "task1", "msg1");
		idleUntil("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("跑伴消息", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("今晚八点约跑", n.extras.getString(Notification.EXTRA_TEXT));
		// Delivery is acknowledged as task/message/code in the push manager's feedback.
		assertTrue(PushManager.getInstance().getFeedback().contains("task1/msg1/90001"));

		// system notices switched off: the message is acknowledged, no notification
		app.getSysConfig().setIsRecevice("0");
		PushManager.getInstance().deliver(app, "第二条".getBytes("UTF-8"), "task2", "msg2");
		// Waiting on the second acknowledgement proves the message was handled, so a notification
		// count still at 1 means none was posted.
		idleUntil("feedback", () -> PushManager.getInstance().getFeedback().contains("task2/msg2/90001"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertFalse("第二条".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
	}
}
