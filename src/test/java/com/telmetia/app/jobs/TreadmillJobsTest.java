/*
 * Runs three Robolectric treadmill scenarios from the "我" tab against the stub servers. The first
 * scans a QR code to bind belt PB-7001, starts ReConnectService, steers the speed (including lead
 * mode and a reconnect to a running belt) and stops. The second covers an offline belt and then an
 * unreachable bridge address. The third checks that a shutdown broadcast frees the belt. open
 * fills main and v, which click and speed read, so every test calls it first. startService keeps
 * its controller in svc, which both stopService and the @After hook need.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.sport.CaptureActivity;
import com.telmetia.service.ReConnectService;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** A treadmill run from the "我" tab; device shutdown logs out of the treadmill. */
public class TreadmillJobsTest extends AppTest {
	private MainActivity main;
	private View v;
	private ServiceController<ReConnectService> svc;

	@After
	public void disconnect() {
		// svc is set only by startService; the check avoids destroying a service that was never
		// started.
		if (svc != null)
			stopService();
	}

	@Test
	public void scanConnectStartSteerAndStop() throws Exception {
		String mid = open("13920070001", null);
		click(R.id.pro_start);
		// The start control asks for a scan result; the same intent builds CaptureActivity and
		// later routes the result back to main.
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		assertFalse(cap.decodeFrame(new byte[100 * 100], 100, 100)); // nothing in sight: keeps scanning
		// qr builds a 240×240 frame; a successful decode makes the activity bind and finish with
		// only "PB-7001" as the "barcodeid" extra, not the whole encoded text.
		assertTrue(cap.decodeFrame(qr("DECODE:PB-7001", 240), 240, 240));
		idleUntil("bound", cap::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cap).getResultCode());
		Intent res = shadowOf(cap).getResultIntent();
		assertEquals("PB-7001", res.getStringExtra("barcodeid"));
		// Delivering the result must save the barcode and request ReConnectService; Robolectric
		// records that request without running it, so the test starts the service itself.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, res);
		assertEquals("PB-7001", app.getSysConfig().getBarcode());
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(ReConnectService.class.getName(), si.getComponent().getClassName());
		startService(si);

		idleUntil("belt started", () -> app.isPberStarted() && v.findViewById(R.id.btn_stop).getVisibility() == View.VISIBLE);
		// isPberFree yields the holding member's id while the belt is taken and "0" once it is
		// free, as these assertions and the later ones use it.
		assertEquals(mid, SportManger.isPberFree(mid, "PB-7001"));
		idleUntil("heartbeat", () -> !"00:00:00".equals(text(v, R.id.tv_curr_cost_time)) && speed("1.00"));
		// Each plus or reduce step moves the displayed speed by 0.1 km/h from 1.00: 1.00 → 1.10 →
		// 1.20 → 1.10. The display changes only after the belt reports, so each step is awaited.
		click(R.id.ll_plus);
		idleUntil("1.1 km/h", () -> speed("1.10"));
		click(R.id.ll_plus);
		idleUntil("1.2 km/h", () -> speed("1.20"));
		click(R.id.ll_reduce);
		idleUntil("1.1 km/h again", () -> speed("1.10"));
		// following another runner's lead: changing speed asks first; 取消 keeps the run, yes leaves lead mode
		app.setOpenLead(true);
		app.setCurrSportCreatorId("another-runner");
		click(R.id.ll_plus);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("改变速度将退出跟跑模式！您确定要自行控制速度吗？", shadowOf(d).getMessage().toString());
		// The negative answer must leave the run, lead mode and stop button unchanged; the later
		// positive answer leaves lead mode and applies the +0.1, taking 1.10 to 1.20.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isPberStarted() && app.isOpenLead() && v.findViewById(R.id.btn_stop).getVisibility() == View.VISIBLE);
		click(R.id.ll_plus);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("lead left", () -> !app.isOpenLead() && "您已退出跟跑模式！".equals(ShadowToast.getTextOfLatestToast()));
		idleUntil("1.2 km/h by hand", () -> speed("1.20"));
		// the phone connects again to its running belt (as after a restart): it steers on from the belt's speed
		stopService();
		app.setPberStoped();
		startService(null);
		idleUntil("running belt", () -> ShadowToast.showedToast("跑步机已经开启！"));
		click(R.id.ll_plus);
		idleUntil("1.3 km/h", () -> speed("1.30"));

		click(R.id.btn_stop);
		idleUntil("stopped", () -> !app.isPberStarted() && v.findViewById(R.id.pro_start).getVisibility() == View.VISIBLE
				&& v.findViewById(R.id.btn_stop).getVisibility() == View.GONE);
		// The belt frees asynchronously after the stop, and today's recorded total time must then
		// be at least 1.
		idleUntil("belt free", () -> "0".equals(SportManger.isPberFree(mid, "PB-7001")));
		assertTrue(SportManger.loadMySportDataToday(mid).totaltime >= 1);
	}

	@Test
	public void offlineBeltOffersWifiSetupAndUnreachableBridgeReportsError() throws Exception {
		// With PB-7002 reported offline, the service asks to set up Wi-Fi instead of starting the
		// belt; the positive answer opens ConnectWifiActivity.
		StubServers.setOnline("PB-7002", false);
		open("13920070002", "PB-7002");
		startService(null);
		idleUntil("offline question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "跑步机不在线！是否需要设置跑步机的Wifi信息?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(app.isPberOnLine());
		assertFalse(app.isPberStarted());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConnectWifiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		stopService();
		int port;
		// Binding port 0 gets a free loopback port, and closing the socket at the end of the try
		// block leaves that port without a listener. The service is stopped before the config
		// change and started again after it, and must then show "连接服务器失败！" with the start control
		// still visible.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		SysConfig sc = app.getSysConfig();
		sc.setBdr_ip_port_default("127.0.0.1:" + port);
		app.saveSysConfig(sc);
		startService(null);
		idleUntil("error shown", () -> "连接服务器失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, v.findViewById(R.id.pro_start).getVisibility());
	}

	@Test
	public void shutdownLogsOutOfTheBelt() throws Exception {
		String mid = open("13920070003", "PB-7003");
		startService(null);
		idleUntil("belt started", app::isPberStarted);
		assertEquals(mid, SportManger.isPberFree(mid, "PB-7003"));
		// The shutdown broadcast must log the member out of the belt, which is observed as the
		// belt turning free.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idleUntil("logged out", () -> "0".equals(SportManger.isPberFree(mid, "PB-7003")));
	}

	/** Logs in, completes the profile (and binds a barcode), opens the main screen on the "我" tab; returns the member id. */
	private String open(String phone, String barcode) {
		// A null barcode leaves the belt unbound so the scan path is used; a barcode lets
		// startService reach the belt directly.
		SysConfig sc = login(phone);
		sc.setSex("1");
		sc.setHeight("175");
		sc.setWeight("70");
		sc.setAge("30");
		sc.setBarcode(barcode);
		app.saveSysConfig(sc);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil("today tab", () -> TodayJobsTest.today(main) != null);
		v = TodayJobsTest.today(main).getView();
		return sc.getMemberId();
	}

	private void startService(Intent i) {
		// Runs create and then startCommand with flags 0 and start id 1; a null intent is passed
		// when no started-service intent is at hand.
		svc = Robolectric.buildService(ReConnectService.class, i).create().startCommand(0, 1);
	}

	/** Stops the service and waits for its receiver thread, which closes the app's one socket as it ends. */
	private void stopService() {
		svc.destroy();
		// Polls until no live thread is a ReConnectService.TcpReceiver, so a later service or test
		// never starts while the previous receiver still holds the socket.
		idleUntil("receiver ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReConnectService.TcpReceiver));
	}

	private void click(int id) {
		v.findViewById(id).performClick();
	}

	private boolean speed(String s) {
		// Compares the full label, e.g. "1.10" must match "1.10 km/h" exactly.
		return (s + " km/h").equals(text(v, R.id.tv_speed));
	}

	/** A camera frame's luminance bytes showing a QR code. */
	private static byte[] qr(String s, int n) throws Exception {
		// BitMatrix.get takes (x, y), so get(c, r) fills the array row by row. Set modules become
		// 0 (dark) and the rest 255, which is stored as byte -1 but reads as 255 when treated as
		// unsigned luminance.
		BitMatrix m = new QRCodeWriter().encode(s, BarcodeFormat.QR_CODE, n, n);
		byte[] y = new byte[n * n];
		for (int r = 0; r < n; r++)
			for (int c = 0; c < n; c++)
				y[r * n + c] = (byte) (m.get(c, r) ? 0 : 255);
		return y;
	}
}
