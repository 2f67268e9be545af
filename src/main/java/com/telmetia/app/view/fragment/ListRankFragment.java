/*
 * Shows a ranking list for the type passed in the "key" argument, with pull-down to reload and
 * pull-up to load more. loadData fetches a page on a background thread. Back on the UI thread,
 * when the list is empty it first puts the user's own rank entry at the head, then appends the
 * page and installs a new ListRankAdapter carrying the user's rank. Item clicks open the tapped
 * user's data screen. onAttach must run first because it sets ctx and mApp.
 */
package com.telmetia.app.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.Validator;
import com.altario.app.view.fragment.BaseFragment;
import com.altario.applib.view.listview.ListViewPull;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SportRank;
import com.telmetia.app.entity.SportRank4j;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.util.BusyUtil;
import com.telmetia.app.util.ViewUtil;
import com.telmetia.app.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 行走？速度？里程？
 */
public class ListRankFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

	@ViewInject(id = R.id.iv_loading)
	private ImageView iv_loading;
	@ViewInject(id = R.id.tv_loading)
	private TextView tv_loading = null;

	@ViewInject(id = R.id.lv_data)
	private ListViewPull lv_data;
	private MainActivity ctx;
	private MyApplication mApp;
	private List<SportRank> mListData = null;
	/**
	 * Replaced in onCreateView by the "key" argument, and sent both to the server and to each new
	 * adapter.
	 */
	private String mType = "speed";
	private ListView actualListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogMe.d("fragment", "rank----------onCreateView------");
		View rootView = inflater.inflate(R.layout.fragment_list_rank, container, false);
		FinalActivity.initInjectedView(this, rootView);
		// Needs arguments set on the fragment; without them getArguments returns null and this
		// throws.
		mType = getArguments().getString("key");
		mApp = (MyApplication) ctx.getApplication();

		// Pull-down reloads the first page; pull-up appends the next one.
		lv_data.setMode(PullToRefreshBase.Mode.BOTH);
		lv_data.setOnRefreshListener(this);
		lv_data.setOnItemClickListener(this);
		actualListView = lv_data.getRefreshableView();
		registerForContextMenu(actualListView);
		mListData = new ArrayList<SportRank>();
		loadData(true);
		return rootView;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// 在刷新列表前，手机日期以便显示下次刷新时机
		String label = DateUtils.formatDateTime(getApp(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		loadData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The clicked position is reduced by one before indexing, so position 1 opens the first
		// entry, the user's own rank.
		SportRank r = mListData.get(pos - 1);
		String url = null;
		if (Validator.isNotEmpty(r.picpath)) {
			// Without a picture path, a null URL is passed on.
			url = BusyUtil.getHeadUrl(mApp, r.picpath);
		}
		ViewUtil.toUserData(ctx, r.name, r.memberid, url, r.sex);
	}

	@Override
	public void onAttach(Activity activity) {
		ctx = (MainActivity) activity;
		mApp = (MyApplication) ctx.getApplication();
		super.onAttach(activity);
	}

	private void loadData(final boolean isLoadMore) {
		showLoading();
		new Thread() {
			SportRank4j g4j;

			public void run() {
				LoginConfig lc = mApp.getLoginConfig();
				// 如果不是加载更多的话就加载最新
				if (isLoadMore) {
					// One is taken off for the user's own entry at the head. Example: after the
					// first load holds that entry plus 20 rows, the size is 21, so the next page
					// starts at 20; an empty list gives -1, which is clamped to 0.
					int start = mListData.size() - 1;
					if (start < 0)
						start = 0;
					g4j = SportManger.getInstance().listSportRank(lc.id, mType, start, 20);
				} else {
					// A reload always asks for the first 20 ranks.
					g4j = SportManger.getInstance().listSportRank(lc.id, mType, 0, 20);
				}

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (g4j.errorCode == 0) {// !未出错
							if (g4j.list != null && g4j.list.size() > 0) {// !有数据
								// A reload clears the list so the new page replaces the old one.
								if (!isLoadMore) {
									mListData.clear();
								}
								// 有可能listData为空，而头一次添加失败，只能在此判断。
								if (mListData.size() == 0)
									mListData.add(g4j.rank);
								mListData.addAll(g4j.list);
								// A new adapter is built on each success; g4j.rank.rank is unboxed
								// in the constructor and must not be null.
								ListRankAdapter mAdapter = new ListRankAdapter(mType, ctx, mListData, g4j.rank.rank);
								actualListView.setAdapter(mAdapter);
								mAdapter.notifyDataSetChanged();
								dismissLoding(null);
							} else {
								// If rows are already shown, dismissLoding hides the message
								// rather than showing this text.
								dismissLoding("您还没有参加过任何活动！");
							}
						} else {
							DialogUtil.showToasMsg(ctx, g4j.errorDesc);
							dismissLoding(null);
						}
						lv_data.onRefreshComplete();// 必须刷新的，不然无法从头下拉
					}
				});
			};
		}.start();
	}

	private void showLoading() {
		// The loading text appears only while the list is empty.
		if (mListData == null || mListData.size() == 0) {
			iv_loading.setVisibility(View.GONE);
			tv_loading.setVisibility(View.VISIBLE);
			tv_loading.setText("正在加载...");
		}
	}

	private void dismissLoding(final String msg) {
		// Errors while updating the views are printed instead of thrown.
		try {
			// An empty list shows the no-data image with the given message, or the default failure
			// text; otherwise both views are hidden.
			if (mListData == null || mListData.size() == 0) {
				iv_loading.setVisibility(View.VISIBLE);
				tv_loading.setVisibility(View.VISIBLE);
				iv_loading.setImageResource(R.mipmap.bg_no_data);
				if (Validator.isBlank(msg)) {
					tv_loading.setText("加载数据失败！");
				} else {
					tv_loading.setText(msg);
				}
			} else {
				iv_loading.setVisibility(View.GONE);
				tv_loading.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
