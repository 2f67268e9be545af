/*
 * Drives the main screen's "我" tab under Robolectric against the stub servers. First it seeds the
 * server with two runs, a sex setting and a match starting two days and one hour ahead. It then
 * logs in again and builds MainActivity. From there it checks the incomplete-profile dialog, the
 * profile row, today's and all-time totals, the match countdown, a reload of the all-time data and
 * the treadmill offline toast. post and addRun only write server state, so they must run before
 * the final login. The static today helper locates the tab's fragment, and TreadmillJobsTest
 * reuses it.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.altario.app.util.RequestUtil;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.fragment.MyFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** The "我" tab (今日锻炼). */
public class TodayJobsTest extends AppTest {

	@Test
	public void todayTabShowsProfileTotalsAndCountdown() throws Exception {
		String phone = "13920060001";
		String mid = login(phone).getMemberId();
		long now = System.currentTimeMillis();
		// an earlier run (all-time only) and one of today
		addRun(mid, now - 2 * 86400000L, 3000, 8.0, 10000, 500, 30, 70);
		// The all-time fields sum both runs: 3000+600 s shows as "1时0分", 10000+2000 steps, 8.0+1.5
		// = 9.50 km, 500+90 = 590 kcal, 30+6 = 36 g fat and 70+13 = 83 g sugar. Today counts only
		// this run: 600 s shows as "00:10:00".
		addRun(mid, now, 600, 1.5, 2000, 90, 6, 13);
		post("member/modifyMemberInfoRequest", "memberId", mid, "sex", "1");
		// The countdown target is two days and one hour ahead, so a few seconds later the
		// remaining time is 2 days 00:59:5x, which is why only the prefix up to "2天 00:" is
		// asserted.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now + 2 * 86400000L + 3600000L));
		post("hd/createHd", "memberId", mid, "decription", "周赛", "starttime", start, "type", 2);
		login(phone); // the login reply carries the profile and the next match

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		// The fragment's view can appear after setup returns, so the test polls for it instead of
		// reading it at once.
		idleUntil("today tab", () -> today(a) != null);
		View v = today(a).getView();
		// profile lacks height/weight/age: the tab asks to complete it
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的个人信息不完整，是否完善个人信息？", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FormUserInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		assertEquals("跑友0001", text(v, R.id.tv_name));
		assertEquals(R.mipmap.icon_sex_male, shadowOf(((ImageView) v.findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
		// The totals arrive asynchronously; each group is awaited through one of its fields before
		// the rest of that group is read.
		idleUntil("today's totals", () -> "00:10:00".equals(text(v, R.id.tv_curr_cost_time)));
		assertEquals("2000 步", text(v, R.id.tv_setp));
		assertEquals("90.00 千卡", text(v, R.id.tv_kcal));
		assertEquals("6.00 克", text(v, R.id.tv_fat));
		assertEquals("13.00 克", text(v, R.id.tv_sugar));
		idleUntil("all-time totals", () -> "1时0分".equals(text(v, R.id.tv_his_cost_time)));
		assertEquals("12000步", text(v, R.id.tv_his_step));
		assertEquals("9.50千米", text(v, R.id.tv_his_distance));
		assertEquals("590.00千卡", text(v, R.id.tv_his_kcal));
		assertEquals("36.00克", text(v, R.id.tv_his_fat));
		assertEquals("83.00克", text(v, R.id.tv_his_sugar));

		assertEquals("周赛", text(v, R.id.tv_hdname));
		// Advancing the main looper's clock by 3 s lets the countdown update tv_djs_time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		String djs = text(v, R.id.tv_djs_time);
		assertTrue(djs, djs.startsWith("距开始 2天 00:"));

		// the tab shown again while the all-time totals are still loading
		MyFragment f = today(a);
		// mDataHis is cleared reflectively between pause and resume so that the resume reloads the
		// all-time data; the loop then waits at most 500 × 10 ms = 5 s for the field to be filled
		// again.
		Field his = MyFragment.class.getDeclaredField("mDataHis");
		his.setAccessible(true);
		c.pause();
		his.set(f, null);
		c.resume();
		for (int i = 0; i < 500 && his.get(f) == null; i++)
			Thread.sleep(10);
		// Marking the fragment visible after that reload must still leave the start control
		// pro_start visible.
		f.setUserVisibleHint(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.pro_start).getVisibility());
		// the treadmill is reported online, then offline
		assertTrue(online("1"));
		assertFalse(ShadowToast.showedToast("跑步机已离线！"));
		assertFalse(online("0"));
		assertTrue(ShadowToast.showedToast("跑步机已离线！"));
	}

	/**
	 * Returns the first MyFragment in the activity whose view has been created, or null while
	 * there is none, so callers can poll it; getFragments is null-checked before iterating.
	 */
	static MyFragment today(MainActivity a) {
		if (a.getSupportFragmentManager().getFragments() != null)
			for (Fragment f : a.getSupportFragmentManager().getFragments())
				if (f instanceof MyFragment && f.getView() != null)
					return (MyFragment) f;
		return null;
	}

	/**
	 * Takes alternating keys and values, e.g. ("memberId", mid, "sex", "1") becomes {memberId=mid,
	 * sex=1}. Keys must be Strings for the cast to succeed, and an odd count throws on the last
	 * key. The call fails the test unless the reply contains "errorCode":0.
	 */
	private static void post(String service, Object... kv) throws Exception {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		String r = RequestUtil.postJson(StubServers.host() + "/pberServer/services/" + service, m);
		assertTrue(r, r.contains("\"errorCode\":0"));
	}

	/** A finished run in the server's records (the bridge records one when a belt stops; this one may lie in the past). */
	private static void addRun(String mid, long start, int secs, double dist, int steps, double kcal, double fat, double sugar)
			throws Exception {
		// Reaches the stub server through its private static http field and builds a
		// PberServer$Run with its no-arg constructor. Each key in kv must name a declared field of
		// Run, or getDeclaredField throws.
		Field h = StubServers.class.getDeclaredField("http");
		h.setAccessible(true);
		Object srv = h.get(null);
		Class<?> rc = Class.forName("stubserver.PberServer$Run");
		Constructor<?> c = rc.getDeclaredConstructor();
		c.setAccessible(true);
		Object r = c.newInstance();
		// end is computed in long milliseconds, e.g. 3000 s gives start + 3000000, so secs * 1000L
		// cannot overflow int.
		Object[] kv = { "memberId", mid, "barcode", "PB-HIS", "start", start, "end", start + secs * 1000L, "secs", secs, "dist", dist,
				"steps", steps, "kcal", kcal, "fat", fat, "sugar", sugar };
		for (int i = 0; i < kv.length; i += 2) {
			Field f = rc.getDeclaredField((String) kv[i]);
			f.setAccessible(true);
			f.set(r, kv[i + 1]);
		}
		java.lang.reflect.Method add = srv.getClass().getDeclaredMethod("addRun", rc);
		add.setAccessible(true);
		add.invoke(srv, r);
	}
}
