/*
 * Plays the treadmill end over a loopback ServerSocket. connect saves a login and a config with a
 * barcode, then points SocketUtil's TCP socket at the test's port and accepts it, so frames the
 * app writes are read from in. The tests drive MyApplication's speed requests and read back
 * PBJ_MODIFY_SPEED_SLOPE frames. They also check the hold on a requested target, the follow-mode
 * prompt, and the FFFE-length-JSON framing in both directions, with ReConnectService doing the
 * reading. close resets the started state and closes every socket after each test.
 */
package com.telmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.altario.app.core.MyCallback;
import com.altario.app.util.TcpUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.util.SocketUtil;
import com.telmetia.service.ReConnectService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MyApplication's speed rules and the treadmill frame format, against a treadmill end played by the test. */
public class SpeedRulesTest extends AppTest {
	/**
	 * Backlog 1 on loopback, with port 0 picking a free port. One connection is expected at a
	 * time.
	 */
	private ServerSocket belt;
	private Socket peer;
	private DataInputStream in;
	private Activity act;
	/**
	 * cb appends each callback answer in order. Requests sent without a prompt add nothing, as the
	 * [false, false] after the first test shows.
	 */
	private final List<Boolean> answers = new ArrayList<>();
	private final MyCallback<Boolean> cb = answers::add;

	@Before
	public void connect() throws Exception {
		LoginConfig lc = new LoginConfig();
		lc.id = "me";
		app.saveLoginConfig(lc);
		SysConfig sc = new SysConfig();
		sc.setBarcode("PB-RULES");
		app.saveSysConfig(sc);
		act = Robolectric.buildActivity(Activity.class).setup().get();
		belt = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketUtil.initTcpSocket("127.0.0.1", belt.getLocalPort());
		// Blocks until initTcpSocket's connection arrives. Every later frame is read from this
		// peer.
		accept();
	}

	@After
	public void close() throws IOException {
		// Clears the started flag that each test sets, before the sockets close.
		app.setPberStoped();
		SocketUtil.closeSocketTcp();
		peer.close();
		belt.close();
	}

	@Test
	public void speedStepsByOneTenthBetweenOneAndSixteen() throws Exception {
		app.setPberStarted();
		follow(5.0);
		app.requestSpeedUp(act, cb);
		// 5.0 + 0.1.
		assertEquals(5.1, sent(), 1e-6);
		app.requestSpeedUp(act, cb); // the belt still reports 5.0: builds on the target
		assertEquals(5.2, sent(), 1e-6);
		app.requestSpeedDown(act, cb);
		assertEquals(5.1, sent(), 1e-6);

		// 15.95 + 0.1 = 16.05 is clamped to 16 with the maximum-speed toast. Likewise 1.05 - 0.1 =
		// 0.95 is clamped to 1.
		follow(15.95);
		app.requestSpeedUp(act, cb);
		assertEquals(16, sent(), 1e-6);
		assertEquals("已到达最大速度！", ShadowToast.getTextOfLatestToast());
		follow(1.05);
		app.requestSpeedDown(act, cb);
		assertEquals(1, sent(), 1e-6);
		follow(0); // a belt at 0 km/h counts as 1
		app.requestSpeedUp(act, cb);
		assertEquals(1.1, sent(), 1e-6);

		// With no socket, each request toasts a failure and answers false through cb.
		SocketUtil.closeSocketTcp();
		app.requestSpeedUp(act, cb);
		assertEquals("加速指令发送失败！尚未连接跑步机！", ShadowToast.getTextOfLatestToast());
		app.requestSpeedDown(act, cb);
		assertEquals("减速速指令发送失败！尚未连接跑步机！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(false, false), answers);
	}

	@Test
	public void targetIsHeldThreeSecondsThenFollowsTheBelt() throws Exception {
		app.setPberStarted();
		follow(5.0);
		// The start time is taken before the request, and the target must stay 5.1 for the hold.
		// The 1900 ms lower bound leaves slack for timing.
		long t0 = System.currentTimeMillis();
		app.requestSpeedUp(act, cb);
		assertEquals(5.1, sent(), 1e-6);
		idleUntil("hold over", () -> target() == 5.0);
		assertFalse(System.currentTimeMillis() - t0 < 1900);
		app.requestSpeedUp(act, cb);
		// Once the hold is over, the step builds on the belt's 5.0 again, giving 5.1 rather than
		// 5.2.
		assertEquals(5.1, sent(), 1e-6);
		app.setPberOnLine(false); // going offline drops the hold at once
		assertEquals(5.0, app.getSpeedComming(), 1e-6);
	}

	@Test
	public void followingAnotherRunnerAsksBeforeChangingSpeed() throws Exception {
		app.setPberStarted();
		follow(8.0);
		// Lead mode with someone else's activity makes a speed change ask first.
		app.setOpenLead(true);
		app.setCurrSportCreatorId("leader");
		app.requestSpeedUp(act, cb);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("改变速度将退出跟跑模式！您确定要自行控制速度吗？", shadowOf(d).getMessage().toString());
		// Refusing answers false through cb and writes no frame. The 7.9 read next, after the
		// switch to the caller's own activity, shows this.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		app.setCurrSportCreatorId("me"); // my own activity: no question; the refusal sent nothing
		app.requestSpeedDown(act, cb);
		assertEquals(7.9, sent(), 1e-6);

		follow(8.0);
		app.setCurrSportCreatorId("leader");
		app.requestSpeedUp(act, cb);
		// Confirming writes two frames in no fixed order, so they are keyed by cmd.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, JsonObject> got = new HashMap<>();
		for (int i = 0; i < 2; i++) {
			JsonObject o = frame();
			got.put(o.get("cmd").getAsString(), o);
		}
		// The isSame frame carries "0" and the barcode saved in connect.
		assertEquals("0", got.get("isSame").get("isSame").getAsString());
		assertEquals("PB-RULES", got.get("isSame").get("barcodeid").getAsString());
		assertEquals(8.1, got.get("PBJ_MODIFY_SPEED_SLOPE").getAsJsonArray("params").get(0).getAsDouble(), 1e-6);
		assertEquals(List.of(false, true), answers);
	}

	@Test
	public void framesBothWays() throws Exception {
		// written: FFFE, 4-byte big-endian length of the UTF-8 bytes, the JSON
		String json = "{\"cmd\":\"PBJ_STOP\",\"msg\":\"停止\"}";
		// Raw send. The bytes are checked one field at a time below.
		TcpUtil.sendData(SocketUtil.getSocketGlobal(), "FFFE", json);
		assertEquals(0xFFFE, in.readUnsignedShort());
		assertEquals(json.getBytes(StandardCharsets.UTF_8).length, in.readInt());
		byte[] b = new byte[json.getBytes(StandardCharsets.UTF_8).length];
		in.readFully(b);
		assertEquals(json, new String(b, StandardCharsets.UTF_8));
		// Only cmd, memberid and prescriptionid of the login frame are checked.
		SocketUtil.sendLogin("PB-RULES", "13920080001", "me", "1", "175", "70", "30", null);
		JsonObject login = frame();
		assertEquals("login", login.get("cmd").getAsString());
		assertEquals("me", login.get("memberid").getAsString());
		assertEquals("1001", login.get("prescriptionid").getAsString());

		// read: the service broadcasts each frame, split or long, and keeps the belt state
		SysConfig sc = app.getSysConfig();
		// Points the service's default bridge address at the test's server, so the service
		// connects there.
		sc.setBdr_ip_port_default("127.0.0.1:" + belt.getLocalPort());
		app.saveSysConfig(sc);
		app.setPberStarted();
		// The service opens its own connection. The old peer is closed and accept takes the new
		// one.
		ServiceController<ReConnectService> svc = Robolectric.buildService(ReConnectService.class).create().startCommand(0, 1);
		try {
			peer.close();
			accept();
			String hb = "{\"cmd\":\"PBJ_HEARTBEAT\",\"msg\":\"心跳\",\"pbj_speed\":3.5,\"creatorId\":\"c9\",\"list\":[]}";
			String big = "{\"cmd\":\"notice\",\"msg\":\"" + "长".repeat(5000) + "\"}";
			DataOutputStream out = new DataOutputStream(peer.getOutputStream());
			String stop = "{\"cmd\":\"PBJ_STOP\",\"result\":\"1\",\"msg\":\"停止\"}";
			// The stop frame is written as 9 bytes (the 6-byte header plus 3 JSON bytes), flushed,
			// then the rest. Reading must reassemble a frame split across reads.
			byte[] f = frameOf(stop);
			out.write(f, 0, 9);
			out.flush();
			out.write(f, 9, f.length - 9);
			// The long frame holds 5000 three-byte characters, over 15000 bytes, and is followed
			// by the heartbeat in the same burst.
			out.write(frameOf(big));
			out.write(frameOf(hb));
			out.flush();
			List<String> seen = new ArrayList<>();
			idleUntil("four broadcasts", () -> {
				seen.clear();
				for (Intent i : shadowOf(app).getBroadcastIntents())
					if ("action_socket_data".equals(i.getAction()))
						seen.add(i.getStringExtra("json"));
				return seen.size() >= 4;
			});
			// The first broadcast carries cmd "ready", and the three frames follow verbatim in
			// order.
			assertEquals("ready", JsonParser.parseString(seen.get(0)).getAsJsonObject().get("cmd").getAsString());
			assertEquals(List.of(stop, big, hb), seen.subList(1, 4));
			// PBJ_STOP cleared the started flag, and the heartbeat's creatorId became the current
			// creator.
			assertFalse(app.isPberStarted());
			assertEquals("c9", app.getCurrSportCreatorId());
		} finally {
			svc.destroy();
		}
	}

	private void accept() throws IOException {
		peer = belt.accept();
		// A 10 s read timeout makes a missing frame fail the test rather than hang it.
		peer.setSoTimeout(10000);
		in = new DataInputStream(peer.getInputStream());
	}

	private static byte[] frameOf(String json) {
		byte[] d = json.getBytes(StandardCharsets.UTF_8);
		byte[] f = new byte[6 + d.length];
		f[0] = (byte) 0xFF;
		f[1] = (byte) 0xFE;
		for (int i = 0; i < 4; i++)
			f[2 + i] = (byte) (d.length >>> (24 - 8 * i));
		System.arraycopy(d, 0, f, 6, d.length);
		return f;
	}

	/** The belt reports a speed; waits until the sync loop (no hold pending) has made it the target. */
	private void follow(double speed) {
		// Going offline drops any pending hold, so the sync loop can copy the belt speed into the
		// target.
		app.setPberOnLine(false);
		app.setSpeed(speed);
		// A reported 0 is expected as target 1.
		idleUntil("target follows the belt", () -> target() == Math.max(speed, 1));
	}

	private double target() throws Exception {
		Field f = MyApplication.class.getDeclaredField("mSpeedComming");
		f.setAccessible(true);
		// The target is private, so it is read by reflection.
		return f.getDouble(app);
	}

	/** The next frame the app wrote (its JSON may use single quotes). */
	private JsonObject frame() throws IOException {
		// Header FFFE, then a big-endian int length, then that many UTF-8 bytes.
		assertEquals(0xFFFE, in.readUnsignedShort());
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** The speed the next frame asks the belt for. */
	private double sent() throws IOException {
		JsonObject o = frame();
		assertEquals("PBJ_MODIFY_SPEED_SLOPE", o.get("cmd").getAsString());
		assertNotNull(o.getAsJsonArray("params"));
		// The number may be written with a decimal comma, such as "5,1", so the comma becomes a
		// dot before parsing.
		return Double.parseDouble(o.getAsJsonArray("params").get(0).getAsString().replace(',', '.'));
	}
}
