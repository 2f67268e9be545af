/*
 * Exercises the activity and competition detail screens against the stub server, its TCP bridge
 * and the app's ReConnectService connection. Helpers create a running activity on the server,
 * fetch it back as the logged-in runner sees it, start the phone's own treadmill through the
 * service, and drive other runners' treadmills by writing framed JSON to the bridge. Each test
 * passes the activity as the "bean" extra, then waits on dialogs, toasts and view texts with
 * idleUntil. Bridge sockets, the service and the started flag are released in finally blocks, so
 * the next test starts with no live connection.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altario.app.util.RequestUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.util.HostUtil;
import com.telmetia.app.util.SocketUtil;
import com.telmetia.app.view.sport.CompetitionDetailActivity;
import com.telmetia.app.view.sport.SportDetailActivity;
import com.telmetia.service.ReConnectService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Activity detail (joined runners, follow and lead mode, speed, live faces) and competition detail. */
public class SportDetailJobsTest extends AppTest {
	/**
	 * Computed once when the class loads, one minute in the past, so every activity created here
	 * is already running.
	 */
	private static final String STARTED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));

	/** A running activity (started a minute ago) created on the server; returns its id. */
	static String running(String creator, Map<String, Object> more) throws Exception {
		// Fills the caller's map, which may already hold keys such as type, count or name; the
		// server receives them all together.
		more.put("memberId", creator);
		more.put("decription", "间歇跑训练");
		more.put("starttime", STARTED);
		RequestUtil.postJson(HostUtil.url("http://203.0.113.1/pberServer/services/hd/createHd"), more);
		ParamSport p = new ParamSport();
		p.memberId = creator;
		// Assumes the creator's list puts this activity first; each test creates it for a fresh
		// phone number.
		return SportManger.getInstance().listSportMy(p).list.get(0).indexid;
	}

	/** The activity as the logged-in runner's list gives it. */
	private Sport mine(String hdid) {
		// Searches the logged-in runner's list by indexid and fails with the id when the activity
		// is missing.
		ParamSport p = new ParamSport();
		p.memberId = app.getLoginConfig().id;
		for (Sport s : SportManger.getInstance().listSportMy(p).list)
			if (s.indexid.equals(hdid))
				return s;
		throw new AssertionError(hdid);
	}

	/** The phone's treadmill: connected by the service, logged in and started, as the main screen does it. */
	private ServiceController<ReConnectService> treadmill(SysConfig sc, String barcode) throws Exception {
		// The barcode is saved before the service is built, so the stored config already holds it
		// when the service starts.
		sc.setBarcode(barcode);
		app.saveSysConfig(sc);
		ServiceController<ReConnectService> c = Robolectric.buildService(ReConnectService.class).create().startCommand(0, 1);
		// Login and start are sent only after the socket reports it is ready.
		idleUntil("connected", SocketUtil::isSocketOk);
		SocketUtil.sendLogin(barcode, sc.getPhone(), sc.getMemberId(), "1", "170", "60", "30", null);
		SocketUtil.sendStart();
		// Marks the treadmill as started in the app, the state the detail screens read when
		// deciding what to show.
		app.setPberStarted();
		return c;
	}

	/** Another runner's treadmill on the bridge: logged in and started at the speed. */
	private static Socket belt(String memberId, String barcode, String speed) throws Exception {
		Socket s = new Socket("127.0.0.1", StubServers.bridgePort());
		s.setSoTimeout(15000);
		send(s, "{'cmd':'login','barcodeid':'" + barcode + "','memberid':'" + memberId + "'}");
		send(s, "{'cmd':'PBJ_START','params':['" + speed + "','0']}");
		// Waiting for the start acknowledgement means the belt is running before the caller sends
		// more commands.
		await(s, "PBJ_START");
		return s;
	}

	/**
	 * One frame is a 2-byte marker 0xFFFE, a 4-byte big-endian length, then UTF-8 JSON. For
	 * example, {'cmd':'getLeader'} is 19 bytes, so it goes out as FF FE 00 00 00 13 followed by
	 * the text.
	 */
	private static void send(Socket s, String json) throws Exception {
		byte[] d = json.getBytes("UTF-8");
		DataOutputStream o = new DataOutputStream(s.getOutputStream());
		o.writeShort(0xFFFE);
		o.writeInt(d.length);
		o.write(d);
		o.flush();
	}

	/** Reads frames until one with the command comes. */
	private static JSONObject await(Socket s, String cmd) throws Exception {
		// Reads frames in the same layout as send. The marker is skipped and frames with other
		// commands are discarded. The 15-second socket timeout ends a wait for a command that
		// never comes.
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			in.readUnsignedShort();
			byte[] d = new byte[in.readInt()];
			in.readFully(d);
			JSONObject o = new JSONObject(new String(d, "UTF-8"));
			if (cmd.equals(o.getString("cmd")))
				return o;
		}
	}

	/** Waits for the question and answers yes. */
	private static void confirm(String msg) {
		// Waits for an alert with exactly this message, then presses its positive button.
		idleUntil(msg, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& msg.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The rows of the runners list: "time|speed|distance|mine". */
	private static List<String> runners(Activity a) {
		// Unwraps the pull-to-refresh view and the header adapter. Each row becomes its speed text
		// and whether the "mine" marker is visible.
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_data)).getRefreshableView();
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) {
			View r = ad.getView(i, null, lv);
			l.add(text(r, R.id.tv_speed) + "|" + (r.findViewById(R.id.iv_my_score).getVisibility() == View.VISIBLE));
		}
		return l;
	}

	@Test
	public void activityDetailFollowsTheLeader() throws Exception {
		// The leader is signed in on the server only, so the app's own login is the follower's.
		String lead = SportJobsTest.runner("13930000020");
		String hd = running(lead, new java.util.HashMap<String, Object>());
		SysConfig sc = login("13930000021");
		SportManger.joinSport(sc.getMemberId(), null, hd);
		Intent i = new Intent().putExtra("bean", mine(hd));
		// treadmill not started yet: following is refused; the joined runners come from the server
		ActivityController<SportDetailActivity> c0 = Robolectric.buildActivity(SportDetailActivity.class, i).setup();
		SportDetailActivity a0 = c0.get();
		// Two runners, the creator and me; the count comes from the server after the screen loads.
		idleUntil("runners", () -> "2 人参加".equals(text(a0.findViewById(android.R.id.content), R.id.tv_num_joined)));
		assertEquals(List.of("0.0 km/h|false", "0.0 km/h|true"), runners(a0));
		assertEquals("跑友0020的活动", a0.getTitle().toString());
		a0.findViewById(R.id.tv_join).performClick();
		// Following is refused while the app has not marked the treadmill started.
		assertEquals("请通过app开启跑步机！", ShadowToast.getTextOfLatestToast());
		// The first screen is destroyed so it no longer reacts to the bridge traffic that follows.
		c0.pause().stop().destroy();
		// the creator leads at 8 km/h; my treadmill runs; the screen asks whether to follow
		Socket l = belt(lead, "PB-LEAD", "8");
		send(l, "{'cmd':'setLeader','isLeader':'1'}");
		send(l, "{'cmd':'getLeader'}");
		// The reply to getLeader confirms lead mode is active on the bridge before the follower's
		// screen opens.
		await(l, "getLeader");
		ServiceController<ReConnectService> svc = treadmill(sc, "PB-FOLLOW");
		try {
			SportDetailActivity a = Robolectric.buildActivity(SportDetailActivity.class, i).setup().get();
			View v = a.findViewById(android.R.id.content);
			// The lead button is hidden for a runner who did not create the activity.
			assertEquals(View.GONE, a.findViewById(R.id.tv_lead).getVisibility());
			confirm("领跑人已开启了领跑模式,速度为:8.0 km/h,您是否接受其领跑？");
			// Accepting the prompt sets the follower's speed to the leader's 8 km/h and switches
			// the button to its leave text.
			idleUntil("following", () -> "退出跟跑模式".equals(text(v, R.id.tv_join)) && "8.00 km/h".equals(text(v, R.id.tv_speed))
					&& "0|0|2|0|0".equals(text(v, R.id.tv_face1) + "|" + text(v, R.id.tv_face2) + "|" + text(v, R.id.tv_face3) + "|"
							+ text(v, R.id.tv_face4) + "|" + text(v, R.id.tv_face5)));
			assertEquals(View.VISIBLE, a.findViewById(R.id.ll_action_bar).getVisibility());
			// Both rows now show 8.0 km/h, and only the second is marked as mine.
			assertEquals(List.of("8.0 km/h|false", "8.0 km/h|true"), runners(a));
			a.findViewById(R.id.tv_join).performClick();
			confirm("您确定要退出跟跑模式吗？");
			idleUntil("left", () -> ShadowToast.showedToast("您已退出跟跑模式！") && "开启跟跑模式".equals(text(v, R.id.tv_join)));
			// the leader turns lead mode off: the runner is told
			send(l, "{'cmd':'setLeader','isLeader':'0'}");
			// Lead mode turned off on the bridge reaches the follower as a toast while the screen
			// is open.
			idleUntil("lead off", () -> ShadowToast.showedToast("领跑人关闭了领跑模式,您将退出跟跑模式"));
		} finally {
			l.close();
			svc.destroy();
			app.setPberStoped();
		}
	}

	@Test
	public void activityDetailLeads() throws Exception {
		SysConfig sc = login("13930000022");
		String hd = running(sc.getMemberId(), new java.util.HashMap<String, Object>());
		String other = SportJobsTest.runner("13930000023");
		SportManger.joinSport(other, null, hd);
		Socket f = belt(other, "PB-F2", "3");
		ServiceController<ReConnectService> svc = treadmill(sc, "PB-L2");
		try {
			SportDetailActivity a = Robolectric.buildActivity(SportDetailActivity.class, new Intent().putExtra("bean", mine(hd))).setup().get();
			View v = a.findViewById(android.R.id.content);
			// The creator sees the lead button, not the join button.
			assertEquals(View.GONE, a.findViewById(R.id.tv_join).getVisibility());
			a.findViewById(R.id.tv_lead).performClick();
			confirm("您确定要开启领跑模式吗？");
			idleUntil("leading", () -> "退出领跑模式".equals(text(v, R.id.tv_lead)));
			// the other runner's treadmill now learns of the leader and its speed
			send(f, "{'cmd':'getLeader'}");
			JSONObject r = await(f, "getLeader");
			// Lead mode is on with speed 1.0, the leader's treadmill speed rather than the other
			// runner's 3.
			assertEquals("1|1.0", r.getString("startLeaderMode") + "|" + r.getDouble("speed"));
			// leaving lead mode: the leader is told so, and the other runner's treadmill learns that lead is off
			a.findViewById(R.id.tv_lead).performClick();
			confirm("您确定要退出领跑模式吗？");
			// The wait accepts either exit toast, and the assert then fails with a message if the
			// follow-exit text appeared instead.
			idleUntil("lead left", () -> ShadowToast.showedToast("您已退出领跑模式！") || ShadowToast.showedToast("您已退出跟跑模式！"));
			assertEquals("您已退出领跑模式！", ShadowToast.getTextOfLatestToast());
			// The other runner's treadmill is sent a PBJ_START_LEADER frame with leader mode 0.
			assertEquals("0", await(f, "PBJ_START_LEADER").getString("startLeaderMode"));
			// the treadmill is reported online, then offline
			assertTrue(online("1"));
			assertFalse(ShadowToast.showedToast("跑步机已离线！"));
			// Only the offline report shows the offline toast; the online report before it must
			// not.
			assertFalse(online("0"));
			assertTrue(ShadowToast.showedToast("跑步机已离线！"));
		} finally {
			f.close();
			svc.destroy();
			app.setPberStoped();
		}
	}

	@Test
	public void competitionRunnersPageOn() throws Exception {
		SysConfig sc = login("13930000035");
		Map<String, Object> m = new java.util.HashMap<String, Object>();
		m.put("type", 2);
		m.put("count", 200);
		String hd = running(sc.getMemberId(), m);
		// 100 extra runners (phone numbers ending 000 to 099) plus the creator give 101 in all.
		for (long p = 13961000000L; p < 13961000100L; p++)
			SportManger.joinSport(SportJobsTest.runner(String.valueOf(p)), null, hd);
		CompetitionDetailActivity a = Robolectric.buildActivity(CompetitionDetailActivity.class, new Intent().putExtra("bean", mine(hd))).setup().get();
		View v = a.findViewById(android.R.id.content);
		// The first page stops at 100 runners, so the pull must load the remaining one.
		idleUntil("first page", () -> "100 人参加".equals(text(v, R.id.tv_num_joined)));
		// pulling up brings the next page below the first
		pull(a.findViewById(R.id.lv_data));
		idleUntil("second page", () -> "101 人参加".equals(text(v, R.id.tv_num_joined)));
		assertEquals(101, runners(a).size());
	}

	@Test
	public void competitionDetail() throws Exception {
		String org = SportJobsTest.runner("13930000024"), other = SportJobsTest.runner("13930000025");
		Map<String, Object> m = new java.util.HashMap<String, Object>();
		m.put("type", 2);
		m.put("name", "城市马拉松");
		String hd = running(org, m);
		SportManger.joinSport(other, null, hd);
		// The other runner records a run, which puts him first in the distance ranking at 16.0
		// km/h.
		RankJobsTest.run(1, other, 16);
		SysConfig sc = login("13930000026");
		SportManger.joinSport(sc.getMemberId(), null, hd);
		// Closing the TCP socket leaves no treadmill connected for the refused speed-up below.
		SocketUtil.closeSocketTcp();
		CompetitionDetailActivity a = Robolectric.buildActivity(CompetitionDetailActivity.class, new Intent().putExtra("bean", mine(hd))).setup().get();
		View v = a.findViewById(android.R.id.content);
		// The title and the organizer line are both built from the name sent to the server.
		assertEquals("城市马拉松比赛|主办单位: 城市马拉松", a.getTitle() + "|" + text(v, R.id.tv_name));
		idleUntil("runners", () -> "3 人参加".equals(text(v, R.id.tv_num_joined)));
		// ranked by distance: the runner who has run comes first
		assertEquals(List.of("16.0 km/h|false", "0.0 km/h|false", "0.0 km/h|true"), runners(a));
		// no treadmill connected: speeding up is refused
		a.findViewById(R.id.ll_plus).performClick();
		assertEquals("加速指令发送失败！尚未连接跑步机！", ShadowToast.getTextOfLatestToast());
		ServiceController<ReConnectService> svc = treadmill(sc, "PB-C");
		try {
			// Once started, the speed shows 1.00 km/h and the action bar appears.
			idleUntil("running", () -> "1.00 km/h".equals(text(v, R.id.tv_speed)) && a.findViewById(R.id.ll_action_bar).getVisibility() == View.VISIBLE);
			a.findViewById(R.id.ll_plus).performClick();
			// One plus click raises the speed by 0.10: 1.00 becomes 1.10.
			idleUntil("faster", () -> "1.10 km/h".equals(text(v, R.id.tv_speed)));
			assertEquals("1.1 km/h|true", runners(a).get(2));
			SocketUtil.sendStop();
			idleUntil("stopped", () -> ShadowToast.showedToast("运动已停止！"));
			// After the stop, the speed returns to zero, the status reads 0 and the action bar
			// hides.
			assertEquals("0.00 km/h|0", text(v, R.id.tv_speed) + "|" + text(v, R.id.tv_status));
			assertEquals(View.GONE, a.findViewById(R.id.ll_action_bar).getVisibility());
			// the treadmill is reported online, then offline
			assertTrue(online("1"));
			assertFalse(ShadowToast.showedToast("跑步机已离线！"));
			assertFalse(online("0"));
			assertTrue(ShadowToast.showedToast("跑步机已离线！"));
		} finally {
			svc.destroy();
			app.setPberStoped();
		}
	}
}
