/*
 * Checks UserHomeActivity, UserDataActivity and HistoryDataActivity against data made through
 * RankJobsTest's member, modify and run helpers. run returns JSON heartbeats whose pbj_* fields
 * are summed and compared with the displayed totals. num parses numbers out of labels such as
 * "9.50千米", and assertTotals compares them within 0.006, just above the 0.005 rounding of
 * two-decimal labels.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.view.HistoryDataActivity;
import com.telmetia.app.view.UserHomeActivity;
import com.telmetia.app.view.sport.UserDataActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** User home and a user's data, history data. */
public class UserJobsTest extends AppTest {

	@Test
	public void userHomeShowsTheProfileAndOpensTheUsersData() throws Exception {
		String id = RankJobsTest.member("13940000021", 0);
		// These values show as 女, "28", "165", an empty weight and "浙江  杭州" with two spaces; sex
		// "2" is also passed on as the "sex" extra.
		RankJobsTest.modify(id, "sex", "2", "age", "28", "height", "165", "weight", "0", "province", "浙江", "city", "杭州");
		List<JsonObject> hb = RankJobsTest.run(1, id, 12, id, 6);
		login("13940000022");
		Intent i = new Intent(app, UserHomeActivity.class).putExtra("name", "跑友0021").putExtra("memberId", id);
		UserHomeActivity h = Robolectric.buildActivity(UserHomeActivity.class, i).setup().get();
		View v = h.getWindow().getDecorView();
		idleUntil("profile", () -> text(v, R.id.tv_nickname).equals("跑友0021"));
		assertEquals("跑友0021的用户数据", h.getTitle().toString());
		assertEquals("浙江  杭州", text(v, R.id.tv_addr));
		assertEquals("女", text(v, R.id.tv_sex));
		assertEquals("28", text(v, R.id.tv_age));
		assertEquals("165", text(v, R.id.tv_height));
		assertEquals("", text(v, R.id.tv_weight));
		v.findViewById(R.id.ll_data).performClick();
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(UserDataActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("sex"));
		assertNull(i.getStringExtra("headUrl"));
		Activity d = Robolectric.buildActivity(UserDataActivity.class, i).setup().get();
		View w = d.getWindow().getDecorView();
		int steps = (int) sum(hb, "pbj_step");
		// History and today's steps use different labels, e.g. "N步" against "N 步" with a space, so
		// both are awaited before the other fields are read.
		idleUntil("his data", () -> text(w, R.id.tv_his_step).equals(steps + "步") && text(w, R.id.tv_setp).equals(steps + " 步"));
		assertEquals("跑友0021", text(w, R.id.tv_name));
		assertEquals("跑友0021的数据", d.getTitle().toString());
		assertTotals(w, hb);
		assertEquals(sum(hb, "pbj_nenghao"), num(text(w, R.id.tv_kcal)), 0.006);
		// 不存在的会员
		Robolectric.buildActivity(UserDataActivity.class, new Intent(app, UserDataActivity.class).putExtra("memberId", "0")).setup();
		// both loads fail, in either order
		idleUntil("error toasts", () -> ShadowToast.showedToast("加载历史数据失败！") && ShadowToast.showedToast("加载今日数据失败！"));
	}

	@Test
	public void historyShowsTheTotalsOfAllRuns() throws Exception {
		String id = login("13940000031").getMemberId();
		List<JsonObject> hb = RankJobsTest.run(1, id, 16, id, 8);
		View w = Robolectric.buildActivity(HistoryDataActivity.class).setup().get().getWindow().getDecorView();
		int steps = (int) sum(hb, "pbj_step");
		idleUntil("history", () -> text(w, R.id.tv_his_step).equals(steps + "步"));
		assertEquals("0分", text(w, R.id.tv_his_cost_time));
		assertTotals(w, hb);
	}

	/** 历史合计与各台跑步机最后心跳之和相符 */
	private static void assertTotals(View w, List<JsonObject> hb) {
		assertEquals(sum(hb, "pbj_distance"), num(text(w, R.id.tv_his_distance)), 0.006);
		assertEquals(sum(hb, "pbj_nenghao"), num(text(w, R.id.tv_his_kcal)), 0.006);
		assertEquals(sum(hb, "pbj_fat"), num(text(w, R.id.tv_his_fat)), 0.006);
		assertEquals(sum(hb, "pbj_sugar"), num(text(w, R.id.tv_his_sugar)), 0.006);
		assertTrue(text(w, R.id.tv_his_distance).endsWith("千米") && text(w, R.id.tv_his_kcal).endsWith("千卡"));
	}

	private static double sum(List<JsonObject> hb, String k) {
		double s = 0;
		for (JsonObject o : hb)
			s += o.get(k).getAsDouble();
		return s;
	}

	private static double num(String s) {
		// Strips all but digits and dots, e.g. "590.00千卡" becomes 590.0; a minus sign would be
		// dropped too.
		return Double.parseDouble(s.replaceAll("[^0-9.]", ""));
	}
}
