/*
 * Leaderboard host with three tabs. Every tab click goes through showRank. showRank colors the
 * chosen tab red and the others gray, then swaps a new ListRankFragment carrying the board key
 * into fl_rank.
 */
package com.telmetia.app.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altario.app.view.fragment.BaseFragment;
import com.telmetia.app.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 排行榜：步数、速度、里程
 */
public class IntegrationFragment extends BaseFragment {

	@ViewInject(id = R.id.tv_step, click = "onClickStep")
	private TextView tv_step;
	@ViewInject(id = R.id.tv_speed, click = "onClickSpeed")
	private TextView tv_speed;
	@ViewInject(id = R.id.tv_distance, click = "onClickDistance")
	private TextView tv_distance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_integration, container, false);
		// Views are injected into the inflated root before showRank runs, because showRank reads
		// all three tabs.
		FinalActivity.initInjectedView(this, rootView);
		// 默认显示步数排行
		showRank("step", tv_step);
		return rootView;
	}

	public void onClickStep(View v) {
		showRank("step", tv_step);
	}

	public void onClickSpeed(View v) {
		showRank("speed", tv_speed);
	}

	public void onClickDistance(View v) {
		showRank("distance", tv_distance);
	}

	/** 切换到指定的排行榜 */
	private void showRank(String key, TextView tab) {
		int gray = getResources().getColor(R.color.txt_gray);
		tv_step.setTextColor(gray);
		tv_speed.setTextColor(gray);
		tv_distance.setTextColor(gray);
		tab.setTextColor(Color.RED);

		// A new fragment is created on every click, including a click on the current tab, and
		// replace drops the previous one. The key is step, speed or distance, the same cases
		// SportRank.getData handles.
		ListRankFragment f = new ListRankFragment();
		Bundle b = new Bundle();
		b.putString("key", key);
		f.setArguments(b);
		getChildFragmentManager().beginTransaction().replace(R.id.fl_rank, f).commit();
	}

}
