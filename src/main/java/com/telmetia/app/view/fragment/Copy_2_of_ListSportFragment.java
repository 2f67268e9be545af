/*
 * Shows a pull-to-refresh list of sport activities, either the user's own or those on a day from
 * today up to three days ahead. Tab and day clicks clear the rows, set isAboutMe and mStepDay, and
 * call loadSport, which highlights the active tab and passes a date (null for the user's own list)
 * to loadSportMoreOrNot. That method fetches on a background thread, using paging that
 * getParamSport builds from the current row count. Back on the UI thread, it drops results from
 * outdated loads by checking a counter, merges rows into the adapter's list, and switches the
 * loading or empty message through showLoading and dismissLoding. onAttach sets ctx and mApp, and
 * onCreateView creates mListData, before any load or onResume reads them. onClickNew checks the
 * profile, device binding and network setup, in that order, before opening the create screen.
 */
package com.telmetia.app.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.altario.app.core.MyCallback;
import com.altario.app.util.DateUtil;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.Validator;
import com.altario.app.view.BaseFragmentActivity;
import com.altario.app.view.fragment.BaseFragment;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.entity.Sport4j;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.sport.CaptureActivity;
import com.telmetia.app.view.sport.ListSportActivity;
import com.telmetia.app.view.sport.SprotCreateActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 活动模块
 */
public class Copy_2_of_ListSportFragment extends BaseFragment {
	
	/**
	 * Shows the frame animation while the list is empty and loading, and the no-data image once a
	 * load finishes with no rows.
	 */
	@ViewInject(id = R.id.iv_load)
	private ImageView iv_load;
	/**
	 * The click attribute names the public handler method below that afinal binds to this view, so
	 * renaming a handler also means changing this name.
	 */
	@ViewInject(click = "onClickMy", id = R.id.tv_my)
	private TextView tv_my = null;
	@ViewInject(click = "onClickToday", id = R.id.tv_today)
	private TextView tv_today = null;
	@ViewInject(click = "onClickNext", id = R.id.tv_nextDay)
	private TextView tv_nextDay = null;
	@ViewInject(click = "onClickPre", id = R.id.tv_preDay)
	private TextView tv_preDay = null;
	@ViewInject(id = R.id.tv_msg)
	private TextView tv_msg = null;

	@ViewInject(id = R.id.lv_data)
	private PullToRefreshListView lv_data;
	private BaseFragmentActivity ctx;
	private MyApplication mApp;
	/**
	 * Backs mAdapter, so it is cleared and filled in place, never replaced; its size also sets the
	 * paging in getParamSport.
	 */
	private List<Sport> mListData = null;
	private SportListAdapter mAdapter;
	// Counts the loads started; only the latest one's result is shown.
	private int mLoads;

	/**
	 * True lists the user's own activities; false lists the activities of the day mStepDay points
	 * to.
	 */
	private boolean isAboutMe = true;
	/**
	 * Days after today, kept between 0 and 3 by hiding the next button at 3 and the previous
	 * button at 0.
	 */
	private int mStepDay;

	public void onClickMy(View v) {
		reset();
		isAboutMe = true;
		loadSport(true);
	}

	@Override
	public void onResume() {
		// Reloads only when rows exist: on first creation the list is empty and onCreateView has
		// already started a load.
		if (mListData.size() > 0) {
			loadSport(false);
		}
		
		super.onResume();
	}
	public void onClickToday(View v) {
		reset();
		isAboutMe = false;
		loadSport(true);
	}

	public void onClickNext(View v) {
		reset();
		tv_preDay.setVisibility(View.VISIBLE);
		// Example: from day 2 a click gives 3, hides the next button, and labels the tab with the
		// date three days ahead.
		mStepDay++;
		if (mStepDay == 3) {
			tv_nextDay.setVisibility(View.INVISIBLE);
		}
		String date = DateUtil.getDateNext(new Date(), mStepDay);
		tv_today.setText(date);
		isAboutMe = false;
		loadSport(true);
	}

	public void onClickPre(View v) {
		reset();
		tv_nextDay.setVisibility(View.VISIBLE);
		mStepDay--;
		String date = DateUtil.getDateNext(new Date(), mStepDay);
		// Back at today, the tab shows the today text instead of a date, and no earlier day can be
		// chosen.
		if (mStepDay == 0) {
			tv_preDay.setVisibility(View.INVISIBLE);
			tv_today.setText("今天");
		} else {
			tv_today.setText(date);
		}

		isAboutMe = false;
		loadSport(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_sport, container, false);
		// Must run before any injected view is used, since the fields below are null until then.
		FinalActivity.initInjectedView(this, rootView);

		tv_preDay.setVisibility(View.INVISIBLE);
		// Only pull-down is enabled; more rows come from the last-item listener instead.
		lv_data.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lv_data.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 在刷新列表前，手机日期以便显示下次刷新时机
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A refresh replaces the rows, asking for as many as are now shown.
				loadSport(false);
			}
		});
		lv_data.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// 出来更多时被调用
			}
		});
		lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			}
		});
		lv_data.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Reaching the last row appends the next page of 20.
				loadSport(true);
			}
		});
		ListView actualListView = lv_data.getRefreshableView();
		registerForContextMenu(actualListView);
		mListData = new ArrayList<Sport>();
		mAdapter = new SportListAdapter(getActivity(), mListData);
		// 为listView设置adapter
		actualListView.setAdapter(mAdapter);
		loadSport(true);// 刚开始也显示
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		// Runs before onCreateView, so loads can use ctx and mApp; a host that is not a
		// BaseFragmentActivity throws ClassCastException here.
		ctx = (BaseFragmentActivity) activity;
		mApp = (MyApplication) ctx.getApplication();
		super.onAttach(activity);
	}

	/**
	 * Clears the rows so the reload starts again from row 0.
	 */
	public void refresh() {
		reset();
		loadSport(true);
	}

	private void loadSport(boolean isLoadMore) {
		if (isAboutMe) {// 加载与我相关的体育活动
			tv_my.setTextColor(Color.RED);
			tv_today.setTextColor(getResources().getColor(R.color.txt_gray));
			// A null date makes loadSportMoreOrNot request the user's own list.
			loadSportMoreOrNot(null, isLoadMore);
		} else {// 加载某天的体育活动
			tv_today.setTextColor(Color.RED);
			tv_my.setTextColor(getResources().getColor(R.color.txt_gray));
			// The day's date is always derived from today plus mStepDay, so it follows the day
			// buttons.
			String date = DateUtil.getDateNext(new Date(), mStepDay);
			loadSportMoreOrNot(date, isLoadMore);
		}
	}

	/**
	 * The request runs off the UI thread, and all view and list changes are posted back through
	 * runOnUiThread. Each load keeps its own result, and only the latest load's is shown.
	 */
	private void loadSportMoreOrNot(final String date, final boolean isLoadMore) {
		showLoading();
		// Example: two quick tab taps start loads 5 and 6; when load 5 returns, mLoads is already
		// 6, so its rows are dropped.
		final int load = ++mLoads;
		new Thread() {
			// Written on the background thread and read only inside the runnable posted below,
			// after the request has finished.
			Sport4j g4j;

			public void run() {
				// 如果是为空的话就加载自己的，否则加载所有的
				if (Validator.isBlank(date)) {
					ParamSport pp = getParamSport(null, isLoadMore);
					g4j = SportManger.getInstance().listSportMy(pp);
				} else {
					ParamSport pp = getParamSport(date, isLoadMore);
					g4j = SportManger.getInstance().listSportAll(pp);
				}

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (load != mLoads) {
							return;
						}
						// An errorCode of 0 means the request succeeded.
						if (g4j.errorCode == 0) {// 处理请求成功的
							if (g4j.list != null && g4j.list.size() > 0) {// 有数据
								// A refresh clears first so the same rows are not added twice.
								if (!isLoadMore) {// 加载更多的话，不需要先清空
									mListData.clear();
								}
								mListData.addAll(g4j.list);
								mAdapter.notifyDataSetChanged();
								dismissLoding(null);
							} else {// 没有数据啊
								if (!isLoadMore) {// 刷新得到空列表，旧行不再保留
									mListData.clear();
									mAdapter.notifyDataSetChanged();
								}
								if (isAboutMe) {
									dismissLoding("您尚未参与任何活动，马上去参与活动或者创建一个。");
								} else {
									dismissLoding("未查询到任何活动！");
								}
							}
						} else {
							// On failure the server's description is shown as a toast and the
							// existing rows stay.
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
		// The loading indicator appears only over an empty list, so appending keeps the shown rows
		// visible.
		if (mListData == null || mListData.size() == 0) {
			iv_load.setVisibility(View.VISIBLE);
			iv_load.setImageResource(R.anim.frame);
			tv_msg.setVisibility(View.VISIBLE);
			tv_msg.setText("正在加载...");
			// The cast needs R.anim.frame to be an animation-list drawable.
			AnimationDrawable drawable = (AnimationDrawable) iv_load.getDrawable();
			drawable.start();
		}
	}

	private void dismissLoding(final String msg) {
		iv_load.setImageResource(R.mipmap.bg_no_data);
		// An empty list turns the message into a tap-to-retry; with no rows, that retry asks for
		// start 0.
		if (mListData == null || mListData.size() == 0) {
			tv_msg.setClickable(true);
			tv_msg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					loadSport(true);
				}
			});
			tv_msg.setText("加载数据失败，点击继续加载！");
		} else {
			iv_load.setVisibility(View.GONE);
			tv_msg.setVisibility(View.GONE);
			tv_msg.setClickable(false);
		}
		// A non-blank message replaces the default failure text.
		if (!Validator.isBlank(msg)) {
			tv_msg.setText(msg);
		}
	}

	private void reset() {
		mListData.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: with 40 rows loaded, load more asks for start 40 and size 20, while a refresh asks
	 * for start 0 and size 40. A refresh with no rows asks for size 20.
	 */
	public ParamSport getParamSport(String date, boolean isLoadMore) {
		ParamSport mParamSport = new ParamSport();
		// Each request carries the logged-in member's id and password from the login config.
		mParamSport.memberId = mApp.getLoginConfig().id;
		mParamSport.pwd = mApp.getLoginConfig().pwd;
		mParamSport.date = date;
		if (isLoadMore) {
			mParamSport.start = mListData.size();
			mParamSport.pageSize = 20;
		} else {// 不加载更多，就从0开始到现在所有数量啊。
			mParamSport.start = 0;
			// Zero rows fall back to 20, so a refresh never asks for a page of size 0.
			mParamSport.pageSize = mListData.size() == 0 ? 20 : mListData.size();
		}
		return mParamSport;
	}

	/**
	 * Each failing check offers a yes/no dialog that opens the matching setup screen; the create
	 * screen opens only when profile, barcode and network setup all pass.
	 */
	public void onClickNew(View v) {
		if (!mApp.getSysConfig().isInfoReay()) {
			DialogUtil.showAlertYesOrNoOnUIThread(ctx, "个人信息不完整，是否完善个人信息？", new MyCallback<Boolean>() {
				@Override
				public void onCallback(Boolean yes) {
					if (yes) {
						Intent i = new Intent(ctx, FormUserInfoActivity.class);
						startActivity(i);
					}
				}
			});
		} else {
			String barcode = mApp.getSysConfig().getBarcode();
			if (Validator.isBlank(barcode)) {
				DialogUtil.showAlertYesOrNoOnUIThread(ctx, "尚未绑定跑步机，请扫描跑步机上的二维码进行绑定，是否进行绑定？", new MyCallback<Boolean>() {
					@Override
					public void onCallback(Boolean yes) {
						if (yes) {
							Intent i = new Intent(ctx, CaptureActivity.class);
							startActivity(i);
						}
					}
				});
			} else if (!mApp.getSysConfig().isWifiSetted()) {
				DialogUtil.showAlertYesOrNoOnUIThread(ctx, "你的跑步机可能尚未进行网络设置，是否对其进行设置？", new MyCallback<Boolean>() {
					@Override
					public void onCallback(Boolean yes) {
						if (yes) {
							Intent i = new Intent(ctx, ConnectWifiActivity.class);
							startActivity(i);
						}
					}
				});
			} else {
				Intent i = new Intent(ctx, SprotCreateActivity.class);
				startActivity(i);
			}
		}
	}

	/**
	 * Opens the full sport list screen.
	 */
	public void onClickQuery(View v) {
		Intent i = new Intent(ctx, ListSportActivity.class);
		startActivity(i);
	}

}
