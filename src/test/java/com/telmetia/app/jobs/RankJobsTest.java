/*
 * Checks the ranking tabs and the nearby-runner list against stub servers, and provides data
 * helpers that other tests reuse. member and modify create and edit members by posting JSON
 * straight to the stub server. run drives simulated treadmills over sockets to the stub bridge so
 * the server records their speeds, as ChartJobsTest also relies on. rows rebuilds every list row
 * from the adapter and find locates a runner's row by name, so assertions can read rows that are
 * not laid out.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.app.util.MD5;
import com.altario.app.util.PrefManager;
import com.altario.app.util.RequestUtil;
import com.altario.applib.view.listview.ListViewPull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.ListUserNearbyActivity;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.UserHomeActivity;
import com.telmetia.app.view.fragment.IntegrationFragment;
import com.telmetia.app.view.sport.UserDataActivity;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.StubServers;

/** Rankings, nearby runners. */
public class RankJobsTest extends AppTest {
	/**
	 * Counts treadmills opened by run across all tests in the process, so each one gets a distinct
	 * PB-RUN-n barcode.
	 */
	private static int belts;

	@Test
	public void rankingsByStepSpeedAndDistanceLinkToTheRunners() throws Exception {
		String b = member("13940000002", 0), c = member("13940000003", 0);
		SysConfig me = login("13940000001");
		// b runs at 16, the user at 10 and c at 4 km/h, so b is expected ahead of c on every tab.
		run(1, b, 16, c, 4, me.getMemberId(), 10);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) m.findViewById(R.id.ll_tabItems)).getChildAt(2).performClick();
		idleUntil("rank tab", () -> m.findViewById(R.id.tv_left).getVisibility() == View.VISIBLE);
		// Takes the last IntegrationFragment held by the fragment manager, which is the one the
		// rank tab shows.
		Fragment f = null;
		for (Fragment x : m.getSupportFragmentManager().getFragments())
			if (x instanceof IntegrationFragment)
				f = x;
		View root = f.getView();
		int[] tabs = { R.id.tv_step, R.id.tv_speed, R.id.tv_distance };
		String[] units = { " 步", " km/h", " 千米" };
		for (int t = 0; t < 3; t++) {
			root.findViewById(tabs[t]).performClick();
			String unit = units[t];
			// A tab's rows count as loaded when there are more than two rows and the second row's
			// description ends with that tab's unit.
			idleUntil(unit, () -> rows(root).size() > 2 && text(rows(root).get(1), R.id.tv_desc).endsWith(unit));
			List<View> rows = rows(root);
			// Row 0 is the user's own entry, marked by iv_my_score and red text, and other runners
			// follow it, so b's index must be above 0 and below c's.
			View my = rows.get(0);
			assertEquals(me.getName(), text(my, R.id.tv_name));
			assertEquals(View.VISIBLE, my.findViewById(R.id.iv_my_score).getVisibility());
			assertEquals(Color.RED, ((TextView) my.findViewById(R.id.tv_desc)).getCurrentTextColor());
			int ib = find(rows, "跑友0002"), ic = find(rows, "跑友0003");
			assertTrue(unit, 0 < ib && ib < ic);
			if (unit.equals(" km/h")) {
				assertEquals("10.0 km/h", text(my, R.id.tv_desc));
				assertEquals("16.0 km/h", text(rows.get(ib), R.id.tv_desc));
				assertEquals("4.0 km/h", text(rows.get(ic), R.id.tv_desc));
				assertEquals(View.INVISIBLE, rows.get(ib).findViewById(R.id.iv_my_score).getVisibility());
			}
		}
		// 点一行看其运动数据，点头像看其主页
		ListView lv = list(root);
		// rows indexes the adapter without header views, so the header count is added to get the
		// ListView position.
		lv.performItemClick(null, find(rows(root), "跑友0003") + lv.getHeaderViewsCount(), 0);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(UserDataActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(c, i.getStringExtra("memberId"));
		rows(root).get(find(rows(root), "跑友0002")).findViewById(R.id.iv_head).performClick();
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b, i.getStringExtra("memberId"));
	}

	@Test
	public void nearbyRunnersFilteredBySex() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		String head = StubServers.host() + "/pberServer/images/head/head_female_1.png";
		// At longitude 120, 0.0045° and 0.018° of latitude north of the user's 30,120 are about
		// 500 m and 2 km, since one degree is roughly 111 km; these match the 500米 and 2.00千米
		// asserted below.
		modify(member("13940000012", 30.0045), "sex", "1");
		modify(member("13940000013", 30.018), "sex", "2", "picpath", head);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(30);
		l.setLongitude(120);
		l.setTime(System.currentTimeMillis());
		// The shadow's last-known network fix is what refreshGps reads; the wait below watches for
		// the latitude it stores in preferences.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		app.refreshGps();
		idleUntil("location", () -> PrefManager.getFloat(app, "latitude") == 30f);
		login("13940000011");
		ListUserNearbyActivity a = Robolectric.buildActivity(ListUserNearbyActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		idleUntil("nearby list", () -> rows(root).size() >= 2);
		assertEquals("跑友0012", text(rows(root).get(0), R.id.tv_name));
		assertEquals("500米", text(rows(root).get(0), R.id.tv_desc));
		assertEquals("跑友0013", text(rows(root).get(1), R.id.tv_name));
		assertEquals("2.00千米", text(rows(root).get(1), R.id.tv_desc));
		String[] only = { "跑友0012", "跑友0013" };
		// Menu item 0 should leave only sex 1 (0012) and item 1 only sex 2 (0013).
		for (int s = 0; s < 2; s++) {
			shadowOf(a).clickMenuItem(R.id.action_search);
			ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(s, 0);
			String n = only[s], other = only[1 - s];
			idleUntil(n, () -> find(rows(root), n) == 0 && find(rows(root), other) < 0);
		}
		// a row opens the runner's data with the head address as it is
		list(root).performItemClick(null, list(root).getHeaderViewsCount(), 0);
		assertEquals(head, shadowOf(app).getNextStartedActivity().getStringExtra("headUrl"));
		// the filter changes again while the last load still runs: the newer filter alone is shown
		for (int s : new int[] { 2, 0 })
			runAndJoin(() -> {
				shadowOf(a).clickMenuItem(R.id.action_search);
				ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(s, 0);
			});
		// Draining the main looper lets both loads finish. Filter 0, chosen last, must hold: 0012
		// first and 0013 absent (-1).
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(0, -1), List.of(find(rows(root), "跑友0012"), find(rows(root), "跑友0013")));
	}

	/** 在服务器上建一个会员（手机登录，纬度非0时在经度120处），返回其 id（准备数据用） */
	static String member(String phone, double lat) throws Exception {
		// Requests a verification code for the phone so that the stub server holds an SMS code the
		// login post below can quote.
		SportManger.getInstance().getVerCode(phone, "paoban", MD5.toMD5("VERCODE_KEY_PLACEHOLDER"));
		// Posts the login JSON directly, bypassing the screens. Longitude is 120 when a latitude
		// is given and 0 otherwise, and the reply's memberId is returned.
		String j = RequestUtil.postJson(StubServers.host() + "/pberServer/services/login/loginRequest", "{'phone':'" + phone + "','pwd':'"
				+ StubServers.smsCode(phone) + "','latitude':" + lat + ",'longitude':" + (lat == 0 ? 0 : 120) + "}");
		return JsonParser.parseString(j).getAsJsonObject().get("memberId").getAsString();
	}

	/** 直接在服务器上修改会员资料（准备数据用） */
	static void modify(String mid, String... kv) throws Exception {
		// Builds a single JSON object with memberId and each name/value pair from kv, sent in one
		// modify request.
		JsonObject o = new JsonObject();
		o.addProperty("memberId", mid);
		for (int i = 0; i < kv.length; i += 2)
			o.addProperty(kv[i], kv[i + 1]);
		RequestUtil.postJson(StubServers.host() + "/pberServer/services/member/modifyMemberInfoRequest", o.toString());
	}

	private static ListView list(View root) {
		return ((ListViewPull) root.findViewById(R.id.lv_data)).getRefreshableView();
	}

	/** 列表各行（由其适配器生成） */
	static List<View> rows(View root) {
		// The HeaderViewListAdapter is unwrapped so index 0 is the first data row. A new view is
		// requested for each item, so rows are read even when not on screen, and a missing adapter
		// gives an empty list.
		ListView lv = list(root);
		List<View> l = new ArrayList<View>();
		ListAdapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			l.add(a.getView(i, null, lv));
		return l;
	}

	/**
	 * Index of the first row whose tv_name equals name, or -1 when none does.
	 */
	private static int find(List<View> rows, String name) {
		for (int i = 0; i < rows.size(); i++)
			if (name.equals(text(rows.get(i), R.id.tv_name)))
				return i;
		return -1;
	}

	/** 在桥接器上同时跑几台跑步机（会员id、速度成对；体重1000，能耗等在两位小数中可见），各至少 beats 次心跳后停止；返回各台最后的心跳 */
	static List<JsonObject> run(int beats, Object... midSpeed) throws Exception {
		// Works in three passes: open and start every treadmill, wait on each until its heartbeat
		// time reaches beats, then stop each in turn. ss and last share indexes, so last[i]
		// belongs to the i-th member/speed pair.
		List<Socket> ss = new ArrayList<Socket>();
		List<JsonObject> last = new ArrayList<JsonObject>();
		for (int i = 0; i < midSpeed.length; i += 2) {
			Socket s = new Socket("127.0.0.1", StubServers.bridgePort());
			// A read blocks at most 15 s before throwing, so a silent bridge fails the test
			// instead of hanging it.
			s.setSoTimeout(15000);
			// Each login reply is read before PBJ_START is sent on the same socket.
			send(s, "{'cmd':'login','barcodeid':'PB-RUN-" + (++belts) + "','memberid':'" + midSpeed[i] + "','weight':1000}");
			read(s, "login");
			send(s, "{'cmd':'PBJ_START','params':['" + midSpeed[i + 1] + "','0']}");
			read(s, "PBJ_START");
			ss.add(s);
		}
		for (Socket s : ss) {
			JsonObject h;
			do
				h = read(s, "PBJ_HEARTBEAT");
			while (h.get("time").getAsInt() < beats);
			last.add(h);
		}
		for (int i = 0; i < ss.size(); i++) {
			Socket s = ss.get(i);
			send(s, "{'cmd':'PBJ_STOP'}");
			// Messages that arrive between the stop command and the PBJ_STOP reply overwrite
			// last[i], so the returned object is the final one before the stop.
			for (JsonObject o; !"PBJ_STOP".equals((o = read(s, null)).get("cmd").getAsString());)
				last.set(i, o);
			s.close();
		}
		return last;
	}

	private static void send(Socket s, String json) throws Exception {
		byte[] d = json.getBytes("UTF-8");
		OutputStream o = s.getOutputStream();
		// Frame header: the 0xFF 0xFE marker, then a four-byte big-endian length whose two high
		// bytes are written as 0. For example, a 300-byte body gives 00 00 01 2C.
		o.write(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0, (byte) (d.length >> 8), (byte) d.length });
		o.write(d);
		o.flush();
	}

	private static JsonObject read(Socket s, String cmd) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			// Discards bytes until it reads 0xFF followed by 0xFE; readInt then takes the
			// four-byte length written by send.
			while (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != 0xFE)
				;
			byte[] d = new byte[in.readInt()];
			in.readFully(d);
			JsonObject o = JsonParser.parseString(new String(d, "UTF-8")).getAsJsonObject();
			// A null cmd accepts the next frame of any kind. Otherwise frames with a different cmd
			// are dropped and reading continues.
			if (cmd == null || cmd.equals(o.get("cmd").getAsString()))
				return o;
		}
	}
}
