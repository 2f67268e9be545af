package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.sport.SportDetailActivity;

import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The runners' speed chart on the activity detail. */
public class ChartJobsTest extends AppTest {

	// a small phone: taller than the default, as the test's text draws 41px a line, about twice a phone's
	@Test
	@Config(qualifiers = "h640dp")
	public void activityDetailChartsRunnersBySpeedAndMarksMine() throws Exception {
		String me = login("13930000030").getMemberId();
		String hd = SportDetailJobsTest.running(me, new HashMap<String, Object>());
		String b = SportJobsTest.runner("13930000031"), c = SportJobsTest.runner("13930000032");
		SportManger.joinSport(b, null, hd);
		SportManger.joinSport(c, null, hd);
		// the server lists them as joined: 9.5, 6, 14 km/h
		RankJobsTest.run(1, me, 9.5, b, 6, c, 14);
		ParamSport p = new ParamSport();
		p.memberId = me;
		Sport s = SportManger.getInstance().listSportMy(p).list.get(0);
		ActivityController<SportDetailActivity> ac = Robolectric.buildActivity(SportDetailActivity.class, new Intent().putExtra("bean", s)).setup();
		SportDetailActivity a = ac.get();
		idleUntil("runners", () -> "3 人参加".equals(text(a.findViewById(android.R.id.content), R.id.tv_num_joined)));
		idleFor(2000);
		// the chart leaves the runners' list room for at least half a row
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_data)).getRefreshableView();
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		assertTrue(list.getHeight() * 2 >= row.getMeasuredHeight());
		LineChartView chart = a.findViewById(R.id.chart);
		List<Line> lines = chart.getLineChartData().getLines();
		List<PointValue> friends = lines.get(0).getValues();
		assertEquals(3, friends.size());
		float[] want = { 14f, 9.5f, 6f };
		for (int i = 0; i < 3; i++) {
			assertEquals(i, friends.get(i).getX(), 0f);
			assertEquals(want[i], friends.get(i).getY(), 0f);
		}
		// the viewport shows every runner, up to the fastest
		assertEquals(3f, chart.getCurrentViewport().right, 0f);
		assertEquals(14f, chart.getCurrentViewport().top, 0f);
		for (PointValue v : lines.get(1).getValues())
			assertEquals(9.5f, v.getY(), 0f); // my own speed across the chart
		chart.selectValue(new SelectedValue(0, 1, SelectedValue.SelectedValueType.NONE));
		assertEquals("跑友0030的速度:9.5km/h ，\n其速度排名：第2", ShadowToast.getTextOfLatestToast());
		// turning the phone keeps the screen and its chart
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ac.configurationChange(land);
		assertSame(a, ac.get());
		// made anew, as when the system restores it, the screen brings its chart back
		ac.recreate();
		idleUntil("runners again", () -> "3 人参加".equals(text(ac.get().findViewById(android.R.id.content), R.id.tv_num_joined)));
		assertFalse(ShadowToast.getTextOfLatestToast().startsWith("===="));
	}
}
