/*
 * Shows a paged list of users near the stored latitude and longitude, filtered by sex from the
 * options menu. loadData fetches 20 users per call on a background thread. Back on the UI thread
 * it either replaces mListData (pull down) or appends to it (pull up or filter change), then
 * refreshes the adapter, which draws from that same list object. mLoads lets a stale result be
 * ignored, and showLoading and dismissLoding toggle the empty-state image and text around each
 * load.
 */
package com.telmetia.app.view;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.PrefManager;
import com.altario.app.util.Validator;
import com.altario.applib.view.listview.ListViewPull;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.UserNear4j;
import com.telmetia.app.manager.MemberManger;
import com.telmetia.app.util.BusyUtil;
import com.telmetia.app.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class ListUserNearbyActivity extends BaseRunnerActivity implements
		PullToRefreshBase.OnRefreshListener2, PullToRefreshBase.OnLastItemVisibleListener,
		AdapterView.OnItemClickListener {

	@ViewInject(id = R.id.btn_menu)
	private TextView btn_menu;
	@ViewInject(id = R.id.iv_loading)
	private ImageView iv_loading;
	@ViewInject(id = R.id.tv_loading)
	private TextView tv_loading = null;
	@ViewInject(id = R.id.lv_data)
	private ListViewPull lv_data;
	/**
	 * Same list object handed to ListUserNearByAdapter; it is only cleared or appended to, never
	 * reassigned, so the adapter keeps seeing it.
	 */
	private List<UserNear4j.UserNear> mListData = null;

	private MyApplication mApp;
	private ListUserNearByAdapter mAdapter;
	/**
	 * Sex filter sent with each request: "1" for the first menu entry, "2" for the second, empty
	 * for the third.
	 */
	private String mSex = "";
	// Counts the loads started; only the latest one's result is shown.
	private int mLoads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_nearby);
		setTitle("附近跑伴");

		mApp = (MyApplication) ctx.getApplication();
		mApp.refreshGps();

		// 设置PullToRefresh
		lv_data.setMode(PullToRefreshBase.Mode.BOTH);
		lv_data.setOnRefreshListener(this);
		lv_data.setOnLastItemVisibleListener(this);
		lv_data.setOnItemClickListener(this);

		ListView actualListView = lv_data.getRefreshableView();

		registerForContextMenu(actualListView);

		mListData = new ArrayList<UserNear4j.UserNear>();
		mAdapter = new ListUserNearByAdapter(ctx, mListData);
		actualListView.setAdapter(mAdapter);
		lv_data.setRefreshing();
	}

	// 菜单选择
	public void onClickMenu() {
		List<String> list = new ArrayList<String>();
		list.add("男");
		list.add("女");
		list.add("全部");
		DialogUtil.showMenuDown(ctx, btn_menu, list, new MyCallback<Integer>() {
			@Override
			public void onCallback(Integer pos) {
				// Each branch clears the rows before loadData(true). With the list empty, size is
				// 0, so the request starts at offset 0; because isLoadMore is true, the result is
				// appended to the empty list rather than cleared again.
				if (pos == 0) {
					mSex = "1";
					mListData.clear();
					mAdapter.notifyDataSetChanged();
					loadData(true);
				} else if (pos == 1) {
					mSex = "2";
					mListData.clear();
					mAdapter.notifyDataSetChanged();
					loadData(true);
				} else {
					mSex = "";
					mListData.clear();
					mAdapter.notifyDataSetChanged();
					loadData(true);
				}
			}
		});
	}

	@Override
	public void onLastItemVisible() {
		// Only calls setLoadingMore and makes no loadData call; the next page is fetched in
		// onPullUpToRefresh.
		lv_data.setLoadingMore();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		String label = DateUtils.formatDateTime(getMyApplication(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		loadData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Pull-up requests the page after the rows already shown; with 40 rows loaded it asks for
		// offset 40, count 20.
		loadData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// Subtracting one maps list position 1 to mListData index 0.
		UserNear4j.UserNear user = mListData.get(pos - 1);
		String url = null;
		if (Validator.isNotEmpty(user.picpath)) {
			url = BusyUtil.getHeadUrl(mApp, user.picpath);
		}
		ViewUtil.toUserData(ctx, user.name, user.memberid, url, user.sex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.action_search) {
			onClickMenu();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * 
	 * @param isLoadMore
	 *            是否是“加载更多数据”
	 */
	private void loadData(final boolean isLoadMore) {
		showLoading();

		final double lat = PrefManager.getFloat(ctx, "latitude");
		final double lon = PrefManager.getFloat(ctx, "longitude");
		LogMe.d("====================================lat:" + lat + "=========lat" + lon);

		// The request runs off the UI thread; all list and view changes are posted back with
		// runOnUiThread, and dropped once a later load (as for another sex) has started.
		final int load = ++mLoads;
		// Captured on the UI thread before the thread starts, so the offset reflects the rows
		// shown when this load began.
		final int size = mListData.size();
		new Thread() {
			UserNear4j g4j;

			@Override
			public void run() {
				// 加载数据
				int start;
				if (isLoadMore) {
					// 加载更多数据
					start = size;
				} else {
					start = 0;
				}

				g4j = MemberManger.getInstance().listUserNear(
						mApp.getLoginConfig().getUserId(), mSex, lat, lon, start, 20);
				
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, if a filter change happens while load 3 is in flight,
						// mLoads becomes 4. Load 3's result then arrives with load != mLoads and
						// returns here, leaving the view to load 4.
						if (load != mLoads) {
							return;
						}
						if (g4j.errorCode == 0) {
							// An empty or null page leaves mListData unchanged and only updates
							// the empty-state text.
							if (g4j.list != null && g4j.list.size() > 0) {
								if (!isLoadMore) {
									mListData.clear();
								}
								mListData.addAll(g4j.list);
								mAdapter.notifyDataSetChanged();
								dismissLoding(null);
							} else {
								dismissLoding("您还没有参加过任何活动！");
							}
						} else {
							DialogUtil.showToasMsg(ctx, g4j.errorDesc);
							dismissLoding(null);
						}
						lv_data.onRefreshComplete();
					}
				});
			}
		}.start();
	}

	private void showLoading() {
		// The loading text appears only when no rows are shown.
		if (mListData == null || mListData.size() == 0) {
			iv_loading.setVisibility(View.GONE);
			tv_loading.setVisibility(View.VISIBLE);
			tv_loading.setText("正在加载...");
		}
	}

	private void dismissLoding(String msg) {
		try {
			// With no rows, the no-data image and a message appear, and the message falls back to
			// the failure text when msg is blank. With rows, both views are hidden. Any exception
			// here is only printed.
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
