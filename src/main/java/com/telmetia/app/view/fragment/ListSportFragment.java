/*
 * Shows a pull-to-refresh list of sport activities that switches between the user's own activities
 * and all activities for one day, from today up to three days ahead. Tab and day buttons clear the
 * list, set isAboutMe and mStepDay, then call loadData. loadData colours the tabs and passes a
 * date, or null for the user's own, to loadSportMoreOrNot. That method fetches on a new thread
 * with paging from getParamSport and applies the result on the UI thread into mListData, the
 * adapter's backing list. onClickNew checks profile, binding and network setup before opening the
 * creation screen.
 */
package com.telmetia.app.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.altario.app.core.MyCallback;
import com.altario.app.util.DateUtil;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.Validator;
import com.altario.app.view.BaseFragmentActivity;
import com.altario.app.view.fragment.BaseFragment;
import com.altario.applib.view.listview.ListViewPull;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.entity.Sport4j;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.sport.CaptureActivity;
import com.telmetia.app.view.sport.CompetitionDetailActivity;
import com.telmetia.app.view.sport.ListSportActivity;
import com.telmetia.app.view.sport.SportDetailActivity;
import com.telmetia.app.view.sport.SprotCreateActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ListSportFragment extends BaseFragment implements
		PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach; used as the Context for intents and dialogs and to post fetched results
	 * back with runOnUiThread.
	 */
	private BaseFragmentActivity ctx;
	private MyApplication mApp;

	@ViewInject(id = R.id.lv_data)
	private ListViewPull lv_data;

	@ViewInject(id = R.id.iv_loading)
	private ImageView iv_loading;

	@ViewInject(click = "onClickMy", id = R.id.tv_my)
	private TextView tv_my = null;
	@ViewInject(click = "onClickToday", id = R.id.tv_today)
	private TextView tv_today = null;
	@ViewInject(click = "onClickNext", id = R.id.tv_nextDay)
	private TextView tv_nextDay = null;
	@ViewInject(click = "onClickPre", id = R.id.tv_preDay)
	private TextView tv_preDay = null;

	@ViewInject(id = R.id.tv_loading)
	private TextView tv_loading = null;

	// adapter相关
	private SportListAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter; each change is followed by notifyDataSetChanged, and its
	 * size is the paging offset for load-more requests.
	 */
	private List<Sport> mListData = null;
	
	// Counts the loads started; only the latest one's result is shown.
	private int mLoads;
	/**
	 * Day offset from today for the all-activities view: 0 is today, and the day buttons keep it
	 * between 0 and 3.
	 */
	private int mStepDay;
	// 默认查询当前用户参加的活动
	private boolean isAboutMe = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_sport,
				container, false);
		// Binds the @ViewInject fields and their click handlers from rootView; every view field
		// below is null until this runs.
		FinalActivity.initInjectedView(this, rootView);
		
		// The view starts on today (mStepDay 0), so there is no earlier day to step back to.
		tv_preDay.setVisibility(View.INVISIBLE);
		
		// BOTH enables pull-down, which reloads from offset 0, and pull-up, which appends the next
		// page.
		lv_data.setMode(PullToRefreshBase.Mode.BOTH);
		lv_data.setOnRefreshListener(this);
		lv_data.setOnItemClickListener(this);

		mListData = new ArrayList<Sport>();
		ListView actualListView = lv_data.getRefreshableView();
		registerForContextMenu(actualListView);

		mListData = new ArrayList<Sport>();

		mAdapter = new SportListAdapter(getActivity(), mListData);
		actualListView.setAdapter(mAdapter);
		return rootView;
	}

	/**
	 * Reloads from offset 0 each time the fragment resumes, keeping whichever tab and day were
	 * last chosen; on first display that is the user's own activities.
	 */
	@Override
	public void onResume() {
		// 加载相关数据,首次进入该tab,默认加载我的
		loadData(false);
		super.onResume();
	}

	/**
	 * Clearing first means showLoading sees an empty list and stale rows from the other tab are
	 * not shown while the new fetch runs.
	 */
	public void onClickMy(View v) {
		reset();
		isAboutMe = true;
		loadData(false);
	}

	public void onClickToday(View v) {
		reset();
		isAboutMe = false;
		loadData(false);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		String label = DateUtils.formatDateTime(getApp(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

		// 加载数据
		loadData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Do work to refresh the list here.
		loadData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Positions given here are one ahead of adapter indices, so pos - 1 picks the tapped
		// Sport; the first data row arrives as pos 1.
		Sport g = mAdapter.getItem(pos - 1);
		if(isAboutMe)
//			我参加的活动，就是待处理，什么都可以操作，退出
			g.isjoin = "1";
		Intent i = new Intent();
		// Type 2 opens the competition detail screen; any other type opens the plain detail
		// screen, both receiving the Sport as the "bean" extra.
		if(g.type == 2){
			i.setClass(ctx, CompetitionDetailActivity.class);
		}else{
			i.setClass(ctx, SportDetailActivity.class);
		}
		i.putExtra("bean", g);
		startActivity(i);
		
	}

	/**
	 * Steps one day forward; from today, three presses reach mStepDay 3 and hide the next button,
	 * so the offset never passes 3.
	 */
	public void onClickNext(View v) {
		reset();
		tv_preDay.setVisibility(View.VISIBLE);
		mStepDay++;
		if (mStepDay == 3) {
			tv_nextDay.setVisibility(View.INVISIBLE);
		}
		String mDate = DateUtil.getDateNext(new Date(), mStepDay);
		tv_today.setText(mDate);
		isAboutMe = false;
		// Although isLoadMore is true, the request still starts at offset 0, because reset has
		// just emptied mListData and getParamSport uses the list size as start.
		loadData(true);
	}

	/**
	 * Steps one day back; at mStepDay 0 the previous button is hidden and the label returns to the
	 * today text instead of a date.
	 */
	public void onClickPre(View v) {
		reset();
		tv_nextDay.setVisibility(View.VISIBLE);
		mStepDay--;
		String mDate = DateUtil.getDateNext(new Date(), mStepDay);
		if (mStepDay == 0) {
			tv_preDay.setVisibility(View.INVISIBLE);
			tv_today.setText("今天");
		}else{
			tv_today.setText(mDate);
		}
		isAboutMe = false;
		loadData(true);
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a BaseFragmentActivity and throws ClassCastException
		// otherwise; mApp supplies the login and system config read later.
		this.ctx = (BaseFragmentActivity) activity;
		mApp = (MyApplication) ctx.getApplication();
		super.onAttach(activity);
	}

	/**
	 * The user's own tab passes a null date, which selects the my-activities request; the other
	 * tab passes the date mStepDay days from today.
	 */
	private void loadData(final boolean isLoadMore) {
		if (isAboutMe) {
			tv_my.setTextColor(Color.RED);
			tv_today.setTextColor(getResources().getColor(R.color.txt_gray));
			loadSportMoreOrNot(null, isLoadMore);
		} else {
			tv_today.setTextColor(Color.RED);
			tv_my.setTextColor(getResources().getColor(R.color.txt_gray));
			String date = DateUtil.getDateNext(new Date(), mStepDay);
			loadSportMoreOrNot(date, isLoadMore);
		}
	}

	private void loadSportMoreOrNot(final String date,final boolean isLoadMore) {
		showLoading();
		// Pre-increment gives each fetch a unique number for the UI-thread callback to compare
		// with mLoads.
		final int load = ++mLoads;
		new Thread(){
			// each load keeps its own result
			Sport4j g4j;

			public void run() {
				// The endpoint is chosen by whether a date was given, not by isAboutMe.
				if(Validator.isBlank(date)){
					ParamSport pp = getParamSport(null, isLoadMore);
					g4j = SportManger.getInstance().listSportMy(pp);
				}else{
					ParamSport pp = getParamSport(date, isLoadMore);
					g4j = SportManger.getInstance().listSportAll(pp);
				}
				
				ctx.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// a later load (another tab or day) has replaced this one
						if (load != mLoads) {
							// A superseded fetch returns here without touching the list or calling
							// onRefreshComplete; the newer fetch finishes the refresh.
							return;
						}
						if(g4j.errorCode == 0){
							// A fresh load replaces the rows while a load-more appends, so 20
							// shown rows plus a page of 10 gives 30.
							if (!isLoadMore) {
								mListData.clear();
								mAdapter.notifyDataSetChanged();
							}
							if (g4j.list != null && g4j.list.size() > 0) {
								mListData.addAll(g4j.list);
								mAdapter.notifyDataSetChanged();
							}

							// The empty-list message depends on isAboutMe when the result arrives,
							// not when the fetch started.
							if (mListData.size() == 0) {
								if(isAboutMe){
									dismissLoding("您尚未参与任何活动，马上去参与活动或者创建一个。");
								}else
									dismissLoding("未查询到任何活动！");
							} else {
								dismissLoding(null);
							}
						}else{
							// On a non-zero errorCode the rows are kept and errorDesc is toasted;
							// dismissLoding(null) shows the default failure text only if the list
							// is empty.
							DialogUtil.showToasMsg(ctx, g4j.errorDesc);
							dismissLoding(null);
						}
						
						// Call onRefreshComplete when the list has been
						// refreshed.
						lv_data.onRefreshComplete();
					}
				});
			}
		}. start();
	}

	/**
	 * Empties the list and redraws; called before every tab or day change.
	 */
	private void reset() {
		mListData.clear();
		mAdapter.notifyDataSetChanged();
	}

	// 获取基础的请求参数,加载更多时从当前条数开始
	public ParamSport getParamSport(String date, boolean isLoadMore) {
		// Each request carries the logged-in member's id and pwd; with 15 rows shown, pull-up
		// sends start 15 while a fresh load sends 0.
		ParamSport mParamSport = new ParamSport();
		mParamSport.memberId = mApp.getLoginConfig().id;
		mParamSport.pwd = mApp.getLoginConfig().pwd;
		mParamSport.date = date;
		if (isLoadMore) {
			mParamSport.start = mListData.size();
		} else {
			mParamSport.start = 0;
		}
		return mParamSport;
	}

	public void onClickNew(View v) {
		// The checks run in order and stop at the first failure: profile complete, then a bound
		// barcode, then network set up; each failure asks yes/no and opens the matching screen on
		// yes.
		if (!mApp.getSysConfig().isInfoReay()) {
			DialogUtil.showAlertYesOrNoOnUIThread(ctx, "个人信息不完整，是否完善个人信息？",
					new MyCallback<Boolean>() {
						@Override
						public void onCallback(Boolean yes) {
							if (yes) {
								Intent i = new Intent(ctx, FormUserInfoActivity.class);
								startActivity(i);
							}
						}
					});
			return;
		}
		
		String barcode = mApp.getSysConfig().getBarcode();
		// 还未绑定过跑步机
		if (Validator.isBlank(barcode)) {
			DialogUtil.showAlertYesOrNoOnUIThread(ctx,
					"尚未绑定跑步机，请扫描跑步机上的二维码进行绑定，是否进行绑定？",
					new MyCallback<Boolean>() {
						@Override
						public void onCallback(Boolean yes) {
							if(yes){
								Intent i = new Intent(ctx, CaptureActivity.class);
								startActivity(i);
							}
						}
					});
			return;
		}
		// 是否有网络设置相关
		if (!mApp.getSysConfig().isWifiSetted()) {
			DialogUtil.showAlertYesOrNoOnUIThread(ctx,
					"你的跑步机可能尚未进行网络设置，是否对其进行设置？", new MyCallback<Boolean>() {
						@Override
						public void onCallback(Boolean yes) {
							if (yes) {
								Intent i = new Intent(ctx, ConnectWifiActivity.class);
								startActivity(i);
							}
						}
					});
			return;
		}
		// Reached only when all three checks pass.
		Intent i = new Intent(ctx, SprotCreateActivity.class);
		startActivity(i);
	}

	public void onClickQuery(View v) {
		Intent i = new Intent(ctx, ListSportActivity.class);
		startActivity(i);
	}
	
	/**
	 * Shows the loading text only when there are no rows, so a pull-to-refresh over an existing
	 * list leaves it visible.
	 */
	private void showLoading(){
		//列表为空时才显示加载提示
		if(mListData == null || mListData.size() == 0){
			iv_loading.setVisibility(View.GONE);
			tv_loading.setVisibility(View.VISIBLE);
			tv_loading.setText("正在加载...");
		}
	}
	
	/**
	 * With an empty list, shows the no-data image and msg, or the default failure text when msg is
	 * blank; with rows, hides both placeholders. Exceptions are printed, not thrown.
	 */
	private void dismissLoding(String msg){
		try {
			if(mListData == null || mListData.size() == 0){
				iv_loading.setVisibility(View.VISIBLE);
				tv_loading.setVisibility(View.VISIBLE);
				iv_loading.setImageResource(R.mipmap.bg_no_data);
				if(Validator.isBlank(msg)){
					tv_loading.setText("加载数据失败！");
				}else{
					tv_loading.setText(msg);
				}
			}else{
				iv_loading.setVisibility(View.GONE);
				tv_loading.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
