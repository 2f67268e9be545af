/*
 * Shows one member's sport statistics. onCreateView injects the views and fills name, title,
 * avatar and sex from the arguments. It then starts two background threads that load history and
 * today's totals through SportManger. Each thread posts back to the UI thread through ctx: it
 * refreshes the view on success, or shows a toast unless errorCode is 2. The two loads finish in
 * either order. updateUIToday also calls refreshHisUI, which does nothing until the history has
 * arrived.
 */
package com.telmetia.app.view.sport.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.app.util.DialogUtil;
import com.altario.app.util.DownloadUtil;
import com.altario.app.util.NumUtil;
import com.altario.app.util.Validator;
import com.altario.app.util.ViewInjectUtil;
import com.altario.app.view.fragment.BaseFragment;
import com.telmetia.app.R;
import com.telmetia.app.entity.SportConsume4j;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.component.DialChartView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 查看指定人的 运动数据
 */
public class UserDataFragment extends BaseFragment{

	private static final String TAG = "UserDataFragment";

	/**
	 * These view fields stay null until ViewInjectUtil.initInjectedView fills them from the
	 * annotation ids in onCreateView.
	 */
	@ViewInject(id = R.id.chart_dial)
	private DialChartView chart_dial;

	@ViewInject(id = R.id.tv_speed)
	private TextView tv_speed;
	@ViewInject(id = R.id.tv_setp)
	private TextView tv_setp;
	@ViewInject(id = R.id.tv_kcal)
	private TextView tv_kcal;
	@ViewInject(id = R.id.tv_fat)
	private TextView tv_fat;
	@ViewInject(id = R.id.tv_sugar)
	private TextView tv_sugar;
	@ViewInject(id = R.id.tv_status)
	private TextView tv_status;
	@ViewInject(id = R.id.tv_curr_cost_time)
	private TextView tv_curr_cost_time;

	@ViewInject(id = R.id.iv_head)
	private ImageView iv_head;
	@ViewInject(id = R.id.iv_sex)
	private ImageView iv_sex;
	@ViewInject(id = R.id.tv_name)
	private TextView tv_name;

	@ViewInject(id = R.id.tv_his_kcal)
	private TextView tv_his_kcal;
	@ViewInject(id = R.id.tv_his_distance)
	private TextView tv_his_distance;
	@ViewInject(id = R.id.tv_his_step)
	private TextView tv_his_step;
	@ViewInject(id = R.id.tv_his_sugar)
	private TextView tv_his_sugar;
	@ViewInject(id = R.id.tv_his_cost_time)
	private TextView tv_his_cost_time;
	@ViewInject(id = R.id.tv_his_fat)
	private TextView tv_his_fat;
	@ViewInject(id = R.id.tv_msg_top)
	private TextView tv_msg_top;


	/**
	 * Set in onAttach, which runs before onCreateView, so the loader threads can post to it.
	 */
	private Activity ctx;

	/**
	 * Written on worker threads and read inside the runnables posted to the UI thread.
	 */
	private SportConsume4j mDataHis;
	private SportConsume4j mDataToday;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_user_data,
				container, false);

		// Must run before any view field below is touched.
		ViewInjectUtil.initInjectedView(this, rootView);

		// 初始化数据显示
		String memberId = getArguments().getString("memberId");
		String sex = getArguments().getString("sex");
		String name = getArguments().getString("name");
		String headUrl = getArguments().getString("headUrl");
		tv_name.setText(name);
		getActivity().setTitle(name+"的数据");
		// 加载头像
		if(Validator.isNotEmpty(headUrl)){
			DownloadUtil.loadImage(iv_head, headUrl, R.mipmap.head_default, R.mipmap.head_default,
					R.mipmap.head_default);
		}

		//显示性别
		if("1".equals(sex)){
			// Only "1" selects the male icon; any other value, including null, shows the female
			// icon.
			iv_sex.setImageResource(R.mipmap.icon_sex_male);
		}else{
			iv_sex.setImageResource(R.mipmap.icon_sex_female);
		}

		// 加载历史数据
		loadHisDataAsyn(memberId);

		// 加载最新（当天）数据
		loadTodayDataAsyn(memberId);


		return rootView;
	}

	/**
	 * 加载 运动历史数据
	 * @param memberId 指定用户
	 */
	private void loadHisDataAsyn(final String memberId){
		new Thread(){
			public void run(){
				// Blocking load, run off the UI thread.
				mDataHis = SportManger.loadHisData(memberId);
				// View updates are posted to the main thread.
				ctx.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// 刷新界面
						if (mDataHis.isSuccess()){
							refreshHisUI();
						} else {
							// Error code 2 suppresses the failure toast.
							if(!Integer.valueOf(2).equals(mDataHis.errorCode)){
								DialogUtil.showToasMsg(ctx, "加载历史数据失败！");
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 加载 运动数据
	 */
	private void loadTodayDataAsyn(final String memberid){
		new Thread(){
			public void run(){
				mDataToday = SportManger.loadMySportDataToday(memberid);
				ctx.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// 刷新界面
						if (mDataToday.isSuccess()){
							updateUIToday();
						} else if(!Integer.valueOf(2).equals(mDataToday.errorCode)){
							DialogUtil.showToasMsg(ctx, "加载今日数据失败！");
						}
					}
				});
			}
		}.start();

	}

	@Override
    public void onAttach(Activity activity) {
        // Stored before the superclass call, so ctx is set when loading starts.
        ctx = activity;
        super.onAttach(activity);
    }

	/**
	 *  更新运动界面  (本次 运动数据 )
	 */
    public void updateUIToday() {
		if (mDataToday != null) {
			// Total time in seconds. Example: 3725 gives hours 1, minutes 2, seconds 5, shown as
			// "耗时1 小时2 分钟5 秒". Zero parts are left out, so 3600 gives "耗时1 小时".
			int t = mDataToday.totaltime;
			double f = mDataToday.fat;
			double k = mDataToday.totalkcal;
			Double s = mDataToday.totalstep;
			double su = mDataToday.sugar;
			double dis = mDataToday.totaldistance;// 千米

			StringBuilder sb = new StringBuilder();
			if (t != 0) {
				int hours = t / 3600;
				int minutes = (t - hours * 3600) / (60);
				int second = t - hours * 3600 - minutes * 60;// 秒

				sb.append("耗时");
				if (hours > 0) sb.append(hours).append(" 小时");
				if (minutes > 0) sb.append(minutes).append(" 分钟");
				if (second > 0) sb.append(second).append(" 秒");
			} else {
				sb.append("耗时0秒");
			}
			tv_curr_cost_time.setText(sb.toString());

			tv_fat.setText(NumUtil.format(f, 2) + " 克");
			tv_kcal.setText(NumUtil.format(k, 2) + " 千卡");
			// A null step count shows "0" without the unit.
			tv_setp.setText(s == null ? "0" : s.intValue() + " 步");
			tv_sugar.setText(NumUtil.format(su, 2) + " 克");

			// The dial gets the distance in kilometres and an empty title.
			chart_dial.setCurrentScoreAndTitle(dis, "");
		}

		// Redraws the history too, even when today's data is null.
		refreshHisUI();

	}



	/**
	 * 刷新 历史数据
	 */
	private void refreshHisUI(){
		if(mDataHis != null){
			double t = mDataHis.totaltime;
			double f = mDataHis.fat;
			double k = mDataHis.totalkcal;
			Double s = mDataHis.totalstep;
			double su = mDataHis.sugar;
			double dis = mDataHis.totaldistance;// 千米


			// Seconds are truncated to a whole long before formatting.
			String tt = getTimeIntervalStr((long) t);
			tv_his_cost_time.setText(tt);

			tv_his_fat.setText(NumUtil.format(f, 2)+"克");
			tv_his_kcal.setText(NumUtil.format(k, 2)+"千卡");
			// A null step count shows as "0步".
			tv_his_step.setText((s == null ? 0 : s.intValue())+"步");
			tv_his_sugar.setText(NumUtil.format(su, 2)+"克");
			String distance = NumUtil.format(dis,2);
			tv_his_distance.setText(distance + "千米");
		}
	}



	/**
	 * 根据秒数 获得 天、小时、分钟的时间点
	 */
	public static String getTimeIntervalStr(long second){
		StringBuilder sb = new StringBuilder();
		try {
			// Example: 90061 s gives days 1, hours 1 and minutes 1, shown as "1天1时1分". Leftover
			// seconds are dropped.
			long minutes = second / 60 % 60;
			long hours = second / 3600 % 24;
			long days = second / (3600 * 24);
			if(second != 0){
				if (days > 0) sb.append(days).append("天");
				if (hours > 0) sb.append(hours).append("时");
				// The minutes are always appended when the input is non-zero, so 30 gives "0分" and
				// 3600 gives "1时0分".
				if (minutes >= 0) sb.append(minutes).append("分");
			}else{
				sb.append("0分");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}


}
