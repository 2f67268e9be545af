/*
 * Covers the activity list tab and the create screen against the stub server. Helpers build dates
 * relative to today, read list rows through the wrapped SportListAdapter, simulate pulls, and
 * create server-side runners and activities. The tests check paging by page and by day, joining,
 * opening a detail screen, and creating an activity with its validation toasts. They also check
 * the button each list row shows for a given join, time and capacity state, and that overlapping
 * loads, from two quick taps or two refreshes, show each row only once. Server changes are made
 * before the waits that expect the list to reflect them.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.altario.app.util.MD5;
import com.altario.app.util.RequestUtil;
import com.altario.applib.view.listview.ListViewPull;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.util.HostUtil;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.fragment.Copy_2_of_ListSportFragment;
import com.telmetia.app.view.fragment.ListSportFragment;
import com.telmetia.app.view.fragment.SportListAdapter;
import com.telmetia.app.view.sport.SportDetailActivity;
import com.telmetia.app.view.sport.SprotCreateActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Activity list, creating an activity, and the list's rules (button states, day paging). */
public class SportJobsTest extends AppTest {
	/**
	 * Start times are sent to the server and compared with its replies in this format.
	 */
	private static final SimpleDateFormat TF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Today plus days, at the given hour and minute. */
	private static Date day(int days, int h, int m) {
		// Offsets the current date by the given days, sets the hour and minute, and zeroes the
		// seconds. For example, day(1, 7, 30) is tomorrow at 07:30:00.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}

	/**
	 * The date part alone, as the list's day label shows it.
	 */
	private static String date(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(day(days, 0, 0));
	}

	/** The activity tab of a main screen opened on it. */
	private ListSportFragment sportTab() {
		// indexTab 1 opens the main screen on the activity tab. Its fragment is found among those
		// the manager holds, and the test fails if none is a ListSportFragment.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("indexTab", 1)).setup().get();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof ListSportFragment)
				return (ListSportFragment) f;
		throw new AssertionError("no activity tab");
	}

	private static ListView list(View tab) {
		return ((ListViewPull) tab.findViewById(R.id.lv_data)).getRefreshableView();
	}

	private static SportListAdapter adapter(View tab) {
		return (SportListAdapter) ((HeaderViewListAdapter) list(tab).getAdapter()).getWrappedAdapter();
	}

	/** Row texts "name|button" as the list shows them. */
	private static List<String> rows(View tab) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < adapter(tab).getCount(); i++) {
			// A null convertView builds a fresh row each time, so every row shows only its own
			// item.
			View r = adapter(tab).getView(i, null, list(tab));
			l.add(text(r, R.id.tv_name) + "|" + text(r, R.id.btn_do));
		}
		return l;
	}

	/** Clicks and waits until the list has loaded (its loading text is gone). */
	private static void clickAndLoad(View tab, int id) {
		tab.findViewById(id).performClick();
		View t = tab.findViewById(R.id.tv_loading);
		// Loaded means the loading text is hidden or has been replaced, for example by the
		// empty-list message.
		idleUntil("list loaded", () -> t.getVisibility() != View.VISIBLE || !"正在加载...".equals(text(tab, R.id.tv_loading)));
	}

	/** A finger dragging the pull-to-refresh list down. */
	private static void drag(View v, float dy) {
		// Touch down 5 px from the top, 20 moves 10 ms apart, then release at 300 ms. For example,
		// dy 800 moves 40 px per step.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = 5;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** Signs a runner in on the server only (the app keeps its own login) and returns his member id. */
	static String runner(String phone) throws Exception {
		// Requests a verification code, then logs in with the stub's SMS code in a single-quoted
		// JSON body, and reads memberId from the reply.
		SportManger.getInstance().getVerCode(phone, "paoban", MD5.toMD5("VERCODE_KEY_PLACEHOLDER"));
		String j = RequestUtil.postJson(HostUtil.url("http://203.0.113.1/pberServer/services/login/loginRequest"),
				"{'phone':'" + phone + "','pwd':'" + StubServers.smsCode(phone) + "'}");
		return new JSONObject(j).getString("memberId");
	}

	private static void createSports(String id, int n, int days) {
		// Activity i starts at 08:i on the offset day, so 21 activities run from 08:00 to 08:20
		// with distinct times.
		for (int i = 0; i < n; i++)
			assertEquals("创建成功", SportManger.createSport(id, null, "周末约跑", TF.format(day(days, 8, i))).errorDesc);
	}

	@Test
	public void activityListMineDaysRefreshMoreAndJoin() throws Exception {
		// 21 activities three days ahead: the first page holds 20, and one more comes with the
		// next page.
		createSports(runner("13930000010"), 21, 3);
		String a = "创建者：跑友0010";
		login("13930000011");
		ListSportFragment fragment = sportTab();
		View tab = fragment.getView();
		// The runner has joined nothing yet, so the "mine" view shows its empty message first.
		idleUntil("my list", () -> "您尚未参与任何活动，马上去参与活动或者创建一个。".equals(text(tab, R.id.tv_loading)));
		for (int i = 0; i < 3; i++)
			clickAndLoad(tab, R.id.tv_nextDay);
		assertEquals(date(3), text(tab, R.id.tv_today));
		idleUntil("first page", () -> rows(tab).size() == 20);
		assertTrue(rows(tab).toString(), rows(tab).stream().allMatch(r -> r.equals(a + "|加入")));
		// pull up (what the list calls on that gesture): the next page is appended
		ListViewPull ptr = tab.findViewById(R.id.lv_data);
		// Called directly, as the list would call it on a pull-up, so the next page is appended to
		// the 20 rows.
		fragment.onPullUpToRefresh(ptr);
		idleUntil("second page", () -> rows(tab).size() == 21);
		// pull down: the list is loaded again from the start
		drag(ptr, 800);
		idleUntil("first page again", () -> rows(tab).size() == 20);
		// join the first one
		Sport s = adapter(tab).getItem(0);
		adapter(tab).getView(0, null, null).findViewById(R.id.btn_do).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要参加该活动？", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("joined", () -> ShadowToast.showedToast("参加成功") && rows(tab).get(0).endsWith("|已加入"));
		// Joining makes two runners: the creator and me.
		assertEquals("2 人参加", text(adapter(tab).getView(0, null, list(tab)), R.id.tv_num_joined));
		// my list now holds it, and a click opens its detail screen
		clickAndLoad(tab, R.id.tv_my);
		assertEquals(List.of(a + "|已加入"), rows(tab));
		ListView lv = list(tab);
		lv.performItemClick(adapter(tab).getView(0, null, lv), 1, 0);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(SportDetailActivity.class.getName(), i.getComponent().getClassName());
		// The detail screen receives the joined activity as its "bean" extra.
		assertEquals(s.indexid, ((Sport) i.getSerializableExtra("bean")).indexid);
	}

	/** Sets the picker of the open time dialog and confirms it. */
	private static void pickTime(TextView tv, Date t) {
		// Walks the dialog's view tree breadth first, because the list grows while it is indexed.
		// Every DatePicker and TimePicker found is set to the given time, the dialog is confirmed,
		// and the looper is idled so the label updates.
		tv.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<View> all = new ArrayList<View>();
		all.add(d.getWindow().getDecorView());
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++)
					all.add(((ViewGroup) all.get(i)).getChildAt(j));
		Calendar c = Calendar.getInstance();
		c.setTime(t);
		for (View v : all) {
			if (v instanceof DatePicker)
				((DatePicker) v).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			if (v instanceof TimePicker) {
				((TimePicker) v).setHour(c.get(Calendar.HOUR_OF_DAY));
				((TimePicker) v).setMinute(c.get(Calendar.MINUTE));
			}
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void createActivity() {
		login("13930000012");
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("indexTab", 1)).setup().get();
		m.findViewById(R.id.tv_right).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		SprotCreateActivity a = Robolectric.buildActivity(SprotCreateActivity.class, i).setup().get();
		a.findViewById(R.id.btn_create).performClick();
		assertEquals("请选择活动描述！", ShadowToast.getTextOfLatestToast());
		// The descriptions come from the server, so the click is repeated until the dialog holds a
		// list.
		idleUntil("descriptions", () -> {
			a.findViewById(R.id.tv_desc).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null;
		});
		// Item 1 is the second description.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("快走5公里", text(a.getWindow().getDecorView(), R.id.tv_desc));
		a.findViewById(R.id.btn_create).performClick();
		assertEquals("请选择开始时间！", ShadowToast.getTextOfLatestToast());
		// a time already past: the server refuses it
		TextView tv = a.findViewById(R.id.tv_time);
		// Yesterday at 09:00 passes the screen's checks but the server refuses it, and the screen
		// stays open.
		pickTime(tv, day(-1, 9, 0));
		a.findViewById(R.id.btn_create).performClick();
		idleUntil("refused", () -> ShadowToast.showedToast("活动时间已过"));
		assertFalse(a.isFinishing());
		pickTime(tv, day(1, 7, 30));
		// The label shows minutes only; the server stores seconds, as the check at the end shows.
		assertEquals(date(1) + " 07:30", tv.getText().toString());
		a.findViewById(R.id.btn_create).performClick();
		idleUntil("created", () -> a.isFinishing());
		assertEquals("创建活动成功！", ShadowToast.getTextOfLatestToast());
		// On success the screen finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ParamSport p = new ParamSport();
		p.memberId = app.getLoginConfig().id;
		Sport s = SportManger.getInstance().listSportMy(p).list.get(0);
		assertEquals("快走5公里|" + date(1) + " 07:30:00", s.decription + "|" + s.starttime);
	}

	/**
	 * Start and end are whole-hour offsets from now, negative for the past. rcount and count are
	 * strings, compared in the capacity cases.
	 */
	private static Sport sport(String memberId, String isjoin, int fromH, int toH, String rcount, String count, int type) {
		Sport s = new Sport();
		s.memberId = memberId;
		s.name = "甲";
		s.isjoin = isjoin;
		s.starttime = TF.format(new Date(System.currentTimeMillis() + fromH * 3600000L));
		s.endtime = TF.format(new Date(System.currentTimeMillis() + toH * 3600000L));
		s.rcount = rcount;
		s.count = count;
		s.type = type;
		return s;
	}

	@Test
	public void listButtonStates() {
		String me = login("13930000013").getMemberId();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Expected buttons, in order: ended, in progress, not started for a type 2 row, ended even
		// when joinable, join enabled for 1 of 2, full for 2 of 2, joined for isjoin 1, joined for
		// my own activity, and no button for isjoin 5.
		List<Sport> l = List.of(sport("9", null, -3, -2, "1", "2", 1), sport("9", null, -1, 1, "1", "2", 1),
				sport("9", null, 1, 2, "1", "2", 2), sport("9", "0", -3, -2, "1", "2", 1), sport("9", "0", 1, 2, "1", "2", 1),
				sport("9", "0", 1, 2, "2", "2", 1), sport("9", "1", 1, 2, "2", "2", 1), sport(me, "0", 1, 2, "1", "2", 1),
				sport("9", "5", 1, 2, "1", "2", 1));
		SportListAdapter ad = new SportListAdapter(a, new ArrayList<Sport>(l));
		List<String> got = new ArrayList<String>();
		View r = null;
		for (int i = 0; i < l.size(); i++) {
			// Reusing one row means getView must reset the text, visibility and enabled state each
			// time; for example, the hidden button in the last case follows a visible one.
			r = ad.getView(i, r, null); // one recycled row for all
			TextView b = r.findViewById(R.id.btn_do);
			// The first three characters tell the creator label from the organizer label. "-"
			// means the button is hidden, and "+" means it is enabled.
			got.add(text(r, R.id.tv_name).substring(0, 3) + (b.getVisibility() == View.VISIBLE ? b.getText() : "-")
					+ (b.isEnabled() ? "+" : ""));
		}
		assertEquals(List.of("创建者已结束", "创建者进行中", "主办单未开始", "创建者已结束", "创建者加入+", "创建者满员", "创建者已加入", "创建者已加入",
				"创建者-"), got);
	}

	@Test
	public void dayPaging() throws Exception {
		createSports(login("13930000014").getMemberId(), 1, 1);
		View tab = sportTab().getView();
		// The runner's own activity for tomorrow is on the "mine" list.
		idleUntil("my list", () -> adapter(tab).getCount() == 1);
		TextView my = tab.findViewById(R.id.tv_my), today = tab.findViewById(R.id.tv_today);
		View pre = tab.findViewById(R.id.tv_preDay), next = tab.findViewById(R.id.tv_nextDay);
		assertEquals(Color.RED, my.getCurrentTextColor());
		// The previous-day button stays hidden while the list is on today.
		assertEquals(View.INVISIBLE, pre.getVisibility());
		String mine = "创建者：跑友0014|已加入";
		List<String> seen = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			clickAndLoad(tab, R.id.tv_nextDay);
			seen.add(today.getText() + ":" + rows(tab).contains(mine) + ":" + (next.getVisibility() == View.VISIBLE));
		}
		// Next stays visible on days 1 and 2 and hides on day 3, so three days ahead is the last
		// one offered.
		assertEquals(List.of(date(1) + ":true:true", date(2) + ":false:true", date(3) + ":false:false"), seen);
		assertEquals(Color.RED, today.getCurrentTextColor());
		assertEquals(View.VISIBLE, pre.getVisibility());
		seen.clear();
		for (int i = 1; i <= 3; i++) {
			clickAndLoad(tab, R.id.tv_preDay);
			seen.add(today.getText() + ":" + rows(tab).contains(mine) + ":" + (pre.getVisibility() == View.VISIBLE));
		}
		// Going back three days ends on today's label, with the previous-day button hidden again.
		assertEquals(List.of(date(2) + ":false:true", date(1) + ":true:true", "今天:false:false"), seen);
		assertEquals(View.VISIBLE, next.getVisibility());
		// two quick taps on next: the second day's list is shown, each row once
		createSports(runner("13930000033"), 1, 2);
		// Two overlapping taps move from today to day 2; the shown list must equal the server's
		// day-2 list, with no row twice.
		runAndJoin(next::performClick);
		runAndJoin(next::performClick);
		ShadowLooper.idleMainLooper();
		ParamSport p = new ParamSport();
		p.memberId = app.getLoginConfig().id;
		p.date = date(2);
		List<String> want = new ArrayList<String>(), got = new ArrayList<String>();
		for (Sport s : SportManger.getInstance().listSportAll(p).list)
			want.add(s.indexid);
		for (int i = 0; i < adapter(tab).getCount(); i++)
			got.add(adapter(tab).getItem(i).indexid);
		assertEquals(want, got);
	}

	@Test
	public void olderListFragmentRefreshesFromEmptyAndLoadsOnce() throws Exception {
		String me = login("13930000034").getMemberId();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Copy_2_of_ListSportFragment f = new Copy_2_of_ListSportFragment();
		// Added without a container but with a view; executePendingTransactions runs the add now,
		// so getView is available on the next line.
		m.getSupportFragmentManager().beginTransaction().add(f, "older").commit();
		m.getSupportFragmentManager().executePendingTransactions();
		View tab = f.getView();
		idleUntil("my list", () -> "您尚未参与任何活动，马上去参与活动或者创建一个。".equals(text(tab, R.id.tv_msg)));
		// a pull on the empty list finds the activity made since
		createSports(me, 1, 1);
		pull(tab.findViewById(R.id.lv_data));
		// Pulling the empty list loads the activity created after the first load.
		idleUntil("refreshed", () -> adapter(tab).getCount() == 1);
		// two refreshes overlap: the row comes once
		runAndJoin(f::refresh);
		runAndJoin(f::refresh);
		ShadowLooper.idleMainLooper();
		// After two overlapping refreshes the single activity must appear exactly once.
		assertEquals(1, adapter(tab).getCount());
	}
}
