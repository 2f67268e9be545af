package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.FriendData;
import com.telmetia.app.view.sport.fragment.ChartFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J25: the friends' speed chart. */
public class ChartJobsTest extends AppTest {

	@Test
	public void chartRanksFriendsBySpeedAndMarksMine() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ChartFragment f = new ChartFragment("m2");
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		LineChartView chart = (LineChartView) f.getView().findViewById(R.id.chart);
		// the placeholder point has no name: touching it tells nothing
		chart.selectValue(new SelectedValue(0, 0, SelectedValue.SelectedValueType.NONE));
		assertNull(ShadowToast.getTextOfLatestToast());

		List<FriendData> l = new ArrayList<>(Arrays.asList(new FriendData("m1", "甲", 6f), new FriendData("m2", "乙", 9.5f),
				new FriendData("m3", "丙", 14f)));
		f.prepareDataAnimation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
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
		for (PointValue p : lines.get(1).getValues())
			assertEquals(9.5f, p.getY(), 0f); // my own speed across the chart
		chart.selectValue(new SelectedValue(0, 1, SelectedValue.SelectedValueType.NONE));
		assertEquals("乙的速度:9.5km/h ，\n其速度排名：第2", ShadowToast.getTextOfLatestToast());
	}
}
