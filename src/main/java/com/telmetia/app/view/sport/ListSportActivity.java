/*
 * Shows the latest sports activities in a list. onCreate binds an adapter over mListData, and
 * loadData then fetches the list on a worker thread. The shared list is refilled on the UI thread,
 * and tv_msg shows a loading, empty or failed message. Tapping a row opens one of two detail
 * screens depending on the Sport's type, passing the Sport as the "bean" extra.
 */
package com.telmetia.app.view.sport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.app.util.DialogUtil;
import com.telmetia.app.R;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.entity.Sport4j;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.BaseRunnerActivity;
import com.telmetia.app.view.fragment.SportListAdapter;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 最近的活动
 */
public class ListSportActivity extends BaseRunnerActivity implements AdapterView.OnItemClickListener {

	@ViewInject(id = R.id.lv_data)
	private ListView lv_data;
	@ViewInject(id = R.id.tv_msg)
	private TextView tv_msg;

	/**
	 * Given to the adapter in onCreate. loadData only clears and refills it and never reassigns
	 * it.
	 */
	private List<Sport> mListData = new ArrayList<Sport>();
	private SportListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("最近活动");
		setContentView(R.layout.activity_list_sport);
		mAdapter = new SportListAdapter(this, mListData);
		lv_data.setAdapter(mAdapter);
		lv_data.setOnItemClickListener(this);
		loadData();
	}

	private void loadData() {
		tv_msg.setVisibility(View.VISIBLE);
		tv_msg.setText("正在加载...");
		new Thread() {
			Sport4j g4j;

			public void run() {
				LoginConfig lc = getLoginConfig();
				ParamSport pp = new ParamSport();
				pp.memberId = lc.id;
				pp.pwd = lc.pwd;
				// The request always starts at offset 0, and nothing here asks for later entries.
				pp.start = 0;
				g4j = SportManger.getInstance().listSportLatest(pp);
				// Views may be touched only on the UI thread, so the result travels to this
				// Runnable through the g4j field.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (g4j.isSuccess()) {
							mListData.clear();
							// A successful reply with a null list counts as empty, so the user
							// sees the no-activities message instead of a crash.
							if (g4j.list != null) {
								mListData.addAll(g4j.list);
							}
							mAdapter.notifyDataSetChanged();
							if (mListData.size() == 0) {
								tv_msg.setText("未查询到任何活动！");
							} else {
								tv_msg.setVisibility(View.GONE);
							}
						} else {
							// On failure the old rows stay in place and tv_msg stays visible with
							// the failure text.
							DialogUtil.showToasMsg(ctx, g4j.errorDesc);
							tv_msg.setText("加载数据失败！");
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Sport g = mAdapter.getItem(pos);
		Intent i = new Intent();
		// Type 2 opens CompetitionDetailActivity. Any other value, including 0, opens
		// SportDetailActivity.
		if (g.type == 2) {
			i.setClass(ctx, CompetitionDetailActivity.class);
		} else {
			i.setClass(ctx, SportDetailActivity.class);
		}
		i.putExtra("bean", g);
		startActivity(i);
	}

}
