/*
 * Drives a treadmill-session screen: it shows today's and cumulative exercise totals, lets the
 * user scan a code to bind a device, and starts, stops and changes the speed of that device.
 * Device messages arrive as broadcasts with action "action_socket_data". The inner Receiver parses
 * them from JSON and dispatches on their cmd field to handlers that switch the start and stop
 * controls and update flags kept on the application object. Worker threads load today's, history
 * and countdown data, then hand the results back through runOnUiThread; the display methods add
 * live heartbeat figures on top of those loaded totals. A Handler runnable ticks an event
 * countdown once per second while mFlagDjs is true, and the lifecycle and visibility callbacks set
 * and clear that flag.
 */
package com.telmetia.app.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.DownloadUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.NumUtil;
import com.altario.app.util.Validator;
import com.altario.app.util.ViewInjectUtil;
import com.altario.app.view.fragment.BaseFragment;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.BarcodeMac4j;
import com.telmetia.app.entity.DjsBean;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SocketData4j;
import com.telmetia.app.entity.SportConsume4j;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.manager.SysManger;
import com.telmetia.app.util.AbDateUtil;
import com.telmetia.app.util.BusyUtil;
import com.telmetia.app.util.CheckUserUtil;
import com.telmetia.app.util.SocketUtil;
import com.telmetia.app.util.ViewUtil;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.component.CircleProgressView;
import com.telmetia.app.view.component.DialChartView;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.sport.CaptureActivity;
import com.telmetia.service.ReConnectService;

import net.tsz.afinal.annotation.view.ViewInject;

public class MyFragment extends BaseFragment {
	@ViewInject(id = R.id.chart_dial)
	private DialChartView chart_dial;
	@ViewInject(id = R.id.tv_curr_cost_time)
	private TextView tv_curr_cost_time;
	@ViewInject(id = R.id.tv_setp)
	private TextView tv_setp;
	@ViewInject(id = R.id.tv_fat)
	private TextView tv_fat;
	@ViewInject(id = R.id.tv_kcal)
	private TextView tv_kcal;
	@ViewInject(id = R.id.tv_sugar)
	private TextView tv_sugar;
	@ViewInject(id = R.id.tv_msg_top)
	private TextView tv_msg_top;
	@ViewInject(id = R.id.tv_speed)
	private TextView tv_speed;
	@ViewInject(id = R.id.tv_status)
	private TextView tv_status;
	@ViewInject(id = R.id.tv_his_cost_time)
	private TextView tv_his_cost_time;
	@ViewInject(id = R.id.tv_his_step)
	private TextView tv_his_step;
	@ViewInject(id = R.id.tv_his_fat)
	private TextView tv_his_fat;
	@ViewInject(id = R.id.tv_his_kcal)
	private TextView tv_his_kcal;
	@ViewInject(id = R.id.tv_his_sugar)
	private TextView tv_his_sugar;
	@ViewInject(id = R.id.tv_his_distance)
	private TextView tv_his_distance;
	@ViewInject(id = R.id.tv_hdname)
	private TextView tv_hdname;
	@ViewInject(id = R.id.tv_djs_time)
	private TextView tv_djs_time;
	@ViewInject(id = R.id.pro_start,click="onClickStart")
	private CircleProgressView pro_start;
	@ViewInject(id = R.id.btn_stop,click="onClickStop")
	private TextView btn_stop;
	@ViewInject(id = R.id.ll_plus,click="onClickPlus")
	private View ll_plus;
	@ViewInject(id = R.id.ll_reduce,click="onClickReduce")
	private View ll_reduce;
	@ViewInject(id = R.id.iv_head,click="toUserView")
	private ImageView iv_head;
	@ViewInject(id = R.id.tv_name,click="toUserView")
	private TextView tv_name;
	@ViewInject(id = R.id.iv_sex)
	private ImageView iv_sex;
	/**
	 * Base totals loaded from the server. They are written on worker threads and read on the UI
	 * thread, and resetToLoginState nulls both, so heartbeats change neither panel until a reload
	 * fills them again.
	 */
	private SportConsume4j mDataToday, mDataHis;
	private SysConfig mSysConfig;
	/**
	 * Static, so it is shared by every instance. onAttach sets it, and it serves every dialog, the
	 * receiver registration and most runOnUiThread calls.
	 */
	private static Activity ctx;
	private static MyApplication mApp;
	private Receiver mReceiver;
	/**
	 * Gate for the countdown runnable: while it is false, a pending tick returns without reposting
	 * itself, which ends the loop.
	 */
	private boolean mFlagDjs=true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogMe.d("fragment", "MyFragment----------onCreateView------");
		View rootView = inflater.inflate(R.layout.fragment_my, container,
				false);
		// Must run before any injected view field below is touched, because those fields stay null
		// until this binds them.
		ViewInjectUtil.initInjectedView(this, rootView);
		mFlagDjs=true;
		// ctx and mApp are already set by onAttach, which runs before this; the dialog just below
		// relies on ctx.
		mApp = (MyApplication) (getActivity().getApplication());
		mSysConfig = mApp.getSysConfig();
		// An incomplete profile raises a yes/no dialog, and yes opens FormUserInfoActivity; the
		// view is returned either way.
		if (!mSysConfig.isInfoReay()) {
			DialogUtil.showAlertYesNo(ctx, "您的个人信息不完整，是否完善个人信息？",
					new MyCallback<Boolean>() {
						@Override
						public void onCallback(Boolean yes) {
							if (yes) {
								Intent i = new Intent(ctx,
										FormUserInfoActivity.class);
								startActivity(i);
							}
						}
					});
		} 
		mFlagDjs=true;
		// When getHdmc is non-blank its value is shown and the countdown starts after a 2 s delay;
		// otherwise both labels are blanked and no tick is scheduled.
		if(!Validator.isBlank(mSysConfig.getHdmc())){
			tv_hdname.setText(mSysConfig.getHdmc());
			Log.e("djs onresume",mSysConfig.getLatestMatchTime());
			handler.postDelayed(runnable, 2000);
		}else{
			tv_hdname.setText("");
			tv_djs_time.setText("");
		}
		return rootView;
	}

	@Override
	public void onResume() {
		mApp = (MyApplication) (getActivity().getApplication());
		// A new receiver is created on each resume and unregistered in onPause, so every
		// registration is balanced by exactly one removal.
		mReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_socket_data");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// cannot reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(mReceiver, filter);
		}
		// The two loads run on separate threads, so their results can reach the UI in either
		// order.
		loadDataTodayAsyn();
		loadHisDataAsyn(mApp.getLoginConfig().getUserId());
		mSysConfig = mApp.getSysConfig();
		tv_name.setText(mSysConfig.getName());
		String url = mSysConfig.getPicpath(mApp);
		if(Validator.isNotEmpty(mSysConfig.getPicpath(mApp))){
			DownloadUtil.loadImage(iv_head, url, R.mipmap.head_default, R.mipmap.head_default, R.mipmap.head_default);
		}
		// Only the value "1" picks the male icon; any other value, including null, shows the
		// female one.
		if("1".equals(mSysConfig.getSex())){
			iv_sex.setImageResource(R.mipmap.icon_sex_male);
		}else{
			iv_sex.setImageResource(R.mipmap.icon_sex_female);
		}
		tv_speed.setText(NumUtil.format(mApp.getSpeed(),2)+" km/h");
		tv_status.setText(mApp.getPbj_slope());
		// Exactly one of the start progress view and the stop button is visible, chosen from the
		// app-wide started flag.
		if(mApp.isPberStarted()){
			pro_start.setVisibility(View.GONE);
			btn_stop.setVisibility(View.VISIBLE);
		}else{
			pro_start.setVisibility(View.VISIBLE);
			btn_stop.setVisibility(View.GONE);
		}
		
		mFlagDjs=true;
		if(!Validator.isBlank(mSysConfig.getHdmc())){
			tv_hdname.setText(mSysConfig.getHdmc());
			Log.e("djs onresume",mSysConfig.getLatestMatchTime());
			handler.postDelayed(runnable, 2000);
		}else{
			tv_hdname.setText("");
			tv_djs_time.setText("");
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag stops the countdown at its next tick; a tick that is already posted
		// still runs once, but it does not reschedule.
		mFlagDjs=false;
		// Pairs with the registration made in onResume on the same static activity.
		ctx.unregisterReceiver(mReceiver);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.e("user visible", "uservisible==========================");
		// This can be called before onCreateView, while mSysConfig is still null; in that case
		// only the flag is set.
		if (isVisibleToUser) {
          mFlagDjs=true;
          if(mSysConfig!=null){
        	  // A device that is not started forces the idle layout before the countdown is
        	  // restarted.
        	  if(!mApp.isPberStarted()){
        		  resetToLoginState();
      			}
      			if(!Validator.isBlank(mSysConfig.getHdmc())){//有活动
      				tv_hdname.setText(mSysConfig.getHdmc());
      				Log.e("djs time visible",mSysConfig.getLatestMatchTime());
      				handler.postDelayed(runnable, 2000);
      			}else{
      				tv_hdname.setText("");
      				tv_djs_time.setText("");
      			}
              }
	}else{	
		// Hiding the page stops the countdown loop, the same way onPause does.
		mFlagDjs=false;
	}
	}

	public void onClickPlus(View v) {
		// Before the device is started, a press only shows a prompt and sends nothing.
		if(!mApp.isPberStarted()){
			setTopMsg("点击开始，启动跑步机");
		}else{
			mApp.requestSpeedUp(ctx, new MyCallback<Boolean>() {
				@Override
				public void onCallback(Boolean success) {
					// false is a failed send, or the user declining to leave follow mode
					if(!success && !SocketUtil.isSocketOk()){
						resetToLoginState();
					}
				}
			});
		}
	}

	public void onClickReduce(View v) {
		if(!mApp.isPberStarted()){
			setTopMsg("点击开始，启动跑步机");
		}else{
			mApp.requestSpeedDown(ctx, new MyCallback<Boolean>() {
				@Override
				public void onCallback(Boolean success) {
					// false is a failed send, or the user declining to leave follow mode
					if(!success && !SocketUtil.isSocketOk()){
						resetToLoginState();
					}
				}
			});
		}
	}
	public void toUserView(View v){
		ViewUtil.toUserHomeActivity(ctx, mSysConfig.getName(), mSysConfig.getMemberId());
	}

	/**
	 * 获取今天的数据
	 */
	private void loadDataTodayAsyn() {
		new Thread() {
			@Override
			public void run() {
				// This reads getLoginConfig().id, whereas the history load uses getUserId().
				mDataToday = SportManger.loadMySportDataToday(mApp
						.getLoginConfig().id);
				if (mDataToday != null) {
					LogMe.d("-----loadmDataTodayAsyn--------------"
							+ mDataToday.totaldistance);
				}
				// The progress dialog is dismissed whatever the result; an unsuccessful or null
				// result leaves the labels unchanged.
				ctx.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DialogUtil.dismissProgress();
						if (mDataToday != null && mDataToday.isSuccess()) {
							updateUIToday(null);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onAttach(Activity activity) {
		// The activity is stored before super.onAttach, so ctx is ready for onCreateView.
		ctx = activity;
		mApp = (MyApplication) ctx.getApplication();
		super.onAttach(activity);
	}

	public class Receiver extends BroadcastReceiver {
		/**
		 * One Gson instance is reused for every message this receiver parses.
		 */
		Gson g = new Gson();
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages with no "json" extra, with malformed JSON or that parse to null are
			// dropped; only a syntax error prints a stack trace.
			String data = intent.getStringExtra("json");
			if (data == null) {
				return;
			}
			SocketData4j mSocketData4j;
			try {
				mSocketData4j = g.fromJson(data, SocketData4j.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return;
			}
			if (mSocketData4j == null) {
				return;
			}
			// Speed and slope are stored on the application for every parsed message before
			// dispatch, so onResume can show the last values received.
			mApp.setSpeed(mSocketData4j.pbj_speed);
			mApp.setPbj_slope(mSocketData4j.pbj_slope.toString());
			updateUI(mSocketData4j);

		}

		/**
		 * 更新界面，根据数据
		 * 
		 * @param bean
		 */
		private void updateUI(SocketData4j bean) {
			LogMe.d("cmd", "接收到:" + bean.cmd);
			// The progress dialog is closed for every command, known or unknown.
			DialogUtil.dismissProgress();
			// "offline" and "error" both stop ReConnectService and reset to the disconnected
			// state; "error" also shows the message it carries.
			if ("offline".equals(bean.cmd)) {
				stopService();
				resetToDisconnectState();
			} else if ("error".equals(bean.cmd)) {
				DialogUtil.showToastCust(ctx, bean.msg);
				stopService();
				resetToDisconnectState();
			} else if ("ready".equals(bean.cmd)) {
				// "ready" reloads today's totals and then sends the login command.
				loadDataTodayAsyn();
				loginPber3();
			} else if ("login".equals(bean.cmd)) {
				receiveLogin(bean);
			} else if ("PBJ_START".equals(bean.cmd)) {
				receiveStart(bean);
			} else if ("PBJ_STOP".equals(bean.cmd)) {
				receiveStop(bean);
			} else if ("logout".equals(bean.cmd)) {
				receiveLogout(bean);
			} else if ("pbjOnline".equals(bean.cmd)) {
				receiveOnlineState(bean);
			} else if("isSame".equals(bean.cmd)){
				// follow "0" turns follow mode off and shows a toast only if it had been on; "2"
				// only shows a toast; any other value does nothing.
				if("0".equals(bean.follow)){//取消跟跑模式
				if(mApp.isOpenLead()){
					DialogUtil.showToasMsg(ctx, "您已退出跟跑模式！");
				}
					mApp.setOpenLead(false);
				}else if("2".equals(bean.follow)){
					DialogUtil.showToasMsg(ctx, "活动创建者尚未开启领跑模式！");
				}
			}else if("getLeader".equals(bean.cmd)){
				// Only startLeaderMode "1" asks the user; any other value is ignored for this
				// command.
				if("1".equals(bean.startLeaderMode)){
					showAlertJoinMsg("领跑人已开启了领跑模式,速度为:"+bean.speed+" km/h,您是否接受其领跑？");
				}
			} else if ("PBJ_START_LEADER".equals(bean.cmd)) {
				// Unlike "getLeader", any value other than "1" turns follow mode off and tells the
				// user.
				if("1".equals(bean.startLeaderMode)){
					showAlertJoinMsg("领跑人开启了领跑模式,速度为:"+bean.speed+" km/h,您是否接受其领跑？");
				}else{
					DialogUtil.showToasMsg(ctx, "领跑人关闭了领跑模式,您将退出跟跑模式");
					mApp.setOpenLead(false);
				}
			} else if ("PBJ_HEARTBEAT".equals(bean.cmd)) {
				// Heartbeats add live session values to both loaded totals. For example, a today
				// total of 600 s plus a heartbeat time of 120 s displays 720 s.
				mApp.setSpeed(bean.pbj_speed);
				updateUIToday(bean);
				refreshHisUI(bean);
			} else {
				// Unknown commands are only logged.
				LogMe.e("CMD----未知命令---->" + bean.cmd + "     \n bean.isHeartBeat():"
						+ bean.isHeartBeat());
			}
		}

		public void receiveOnlineState(SocketData4j bean) {
			// Going offline resets the controls, clears the online flag and shows a notice; coming
			// online only sets the flag.
			if (!bean.isPberOnLine()) {
				resetToLoginState();
				mApp.setPberOnLine(false);
				setTopMsg("跑步机已离线！");
			} else {
				mApp.setPberOnLine(true);
			}
		}

		public void receiveLogout(SocketData4j bean) {
			// Success stops the reconnect service and resets to the idle layout; failure only
			// shows a notice and keeps the service running.
			if (bean.isOperateSuccess()) {
				stopService();
				resetToLoginState();
			} else {
				setTopMsg("断开操作失败！");
			}
		}

		public void receiveStop(SocketData4j bean) {
			LogMe.d(bean.cmd + "---收到停止反馈，停止操作成功！开始重置界面状态----------");
			// Same outcome rules as receiveLogout.
			if (bean.isOperateSuccess()) {
				stopService();
				resetToLoginState();
			} else {
				setTopMsg("停止操作失败！");
			}
		}

		public void receiveLogin(SocketData4j bean) {
			LogMe.d(bean.cmd + "====receive====login=======");
			// There are four outcomes. A failed login clears the logged-in flag and disconnects. A
			// device reported offline disconnects and offers Wi-Fi setup. A device already running
			// shows the stop button. A device online but not running gets a start command, whose
			// reply arrives later as PBJ_START.
			if (bean.isOperateSuccess()) {
				mApp.setPberOnLine(true);
				if (bean.isPberOnLine()) {// 在线登录
					mApp.setUserLogined(true);
					if (bean.isOnRunning()) {
						pro_start.setVisibility(View.GONE);
						btn_stop.setVisibility(View.VISIBLE);
						mApp.setPberStarted();
						setTopMsg("跑步机已经开启！");
					} else {// 没有开启，直接发开启状态
						sendStart();
					}
				} else {
					resetToDisconnectState();
					showYesOrNotDlg("跑步机不在线！是否需要设置跑步机的Wifi信息?");
				}
			} else {
				mApp.setUserLogined(false);
				resetToDisconnectState();
			}
		}

		public void receiveStart(SocketData4j bean) {
			LogMe.d(bean.cmd + "====start====login=======");
			// The controls switch to the running layout before the result is checked; only the
			// offline branch switches them back.
			pro_start.setVisibility(View.GONE);
			btn_stop.setVisibility(View.VISIBLE);
			loadDataTodayAsyn();
			DialogUtil.dismissProgress();
			if (bean.isOperateSuccess()) {
				if (bean.isPberOnLine()) {// 已经在线、开启界面状态
					pro_start.setVisibility(View.GONE);
					btn_stop.setVisibility(View.VISIBLE);
					mApp.setPberStarted();
				} else {// 不在线，提示进入配网界面
					setTopMsg("跑步机不在线！请打开跑步机并完成必要的网络设置");
					resetToDisconnectState();
					stopService();
				}
			} else {
				setTopMsg("开始操作发送失败！");
			}
		}
	}

	/** 更新今日（最新数据刷新、发送开始指令时） */
	public void updateUIToday(SocketData4j d) {
		// Nothing is updated while mDataToday is null. With a heartbeat, each figure is its base
		// plus the live value; for example, fat 12.5 plus pbj_fat 0.75 shows "13.25 克".
		if (mDataToday != null) {
			int t = mDataToday.totaltime;
			double f = mDataToday.fat;
			double k = mDataToday.totalkcal;
			Double s = mDataToday.totalstep;
			double su = mDataToday.sugar;
			double dis = mDataToday.totaldistance;
			if (d != null) {
				t = mDataToday.totaltime + d.time.intValue();
				f = mDataToday.fat + d.pbj_fat;
				k = mDataToday.totalkcal + d.pbj_nenghao;
				s = mDataToday.totalstep + d.pbj_step.intValue();
				su = mDataToday.sugar + d.pbj_sugar;
				LogMe.d("dis＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝","dis:"+dis+"------d.pbj_distance"+d.pbj_distance);
				dis=dis+d.pbj_distance;
				
				tv_speed.setText(NumUtil.format(d.pbj_speed, 2) + " km/h");
				tv_status.setText(d.pbj_slope.toString());
			}
			tv_curr_cost_time.setText(AbDateUtil.djsformatDateStr(t));
			tv_fat.setText(NumUtil.format(f, 2) + " 克");
			tv_kcal.setText(NumUtil.format(k, 2) + " 千卡");
			// A null step total shows "0" with no unit suffix.
			tv_setp.setText(s == null ? "0" : s.intValue() + " 步");
			tv_sugar.setText(NumUtil.format(su, 2) + " 克");
			LogMe.d("dis＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝","dis:"+dis);
			// The dial shows the summed distance with an empty title.
			chart_dial.setCurrentScoreAndTitle(dis,"");
		}
	}

	/**
	 * Seconds are truncated to whole minutes and days are not capped. For example, 90061 gives 1
	 * day, 1 hour and 1 minute ("1天1时1分"), 3600 gives "1时0分", and 59 gives "0分".
	 */
	public static String getTimeIntervalStr(long second) {
		StringBuilder sb = new StringBuilder();
		try {
			long minutes = second / 60 % 60;
			long hours = second / 3600 % 24;
			long days = second / (3600 * 24);
			if (second != 0) {
				if (days > 0)
					sb.append(days).append("天");
				if (hours > 0)
					sb.append(hours).append("时");
				// For non-negative input, minutes are always appended, even when zero; days and
				// hours are left out when they are zero.
				if (minutes >= 0)
					sb.append(minutes).append("分");
			} else {
				sb.append("0分");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * 验证个人信息是否完整，不完整时提示去完善
	 * 
	 * @return
	 */
	public boolean isStatusOk() {
		// Returns true while mSysConfig is still null. Otherwise an incomplete profile shows the
		// same prompt as onCreateView and blocks the caller by returning false.
		if (mSysConfig != null && !mSysConfig.isInfoReay()) {
			DialogUtil.showAlertYesNo(ctx, "您的个人信息不完整，是否完善个人信息？",
					new MyCallback<Boolean>() {
						@Override
						public void onCallback(Boolean yes) {
							if (yes) {
								Intent i = new Intent(ctx,
										FormUserInfoActivity.class);
								startActivity(i);
							}
						}
					});
			return false;
		}
		return true;
	}

	/** 重置到断开连接状态 */
	private void resetToDisconnectState() {
		// This is the idle reset plus clearing the online flag.
		resetToLoginState();
		mApp.setPberOnLine(false);
	}

	/** 发送开启指令 */
	private void sendStart() {
		// Today's totals are reloaded first, so heartbeats after the start add onto a fresh base.
		loadDataTodayAsyn();
		new Thread() {
			@Override
			public void run() {
				try {
					SocketUtil.sendStart();
				} catch (Exception e) {
					// A failed send closes the TCP socket and shows the failure on the UI thread.
					SocketUtil.closeSocketTcp();
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTopMsg("发送开始指令失败！");
						}
					});
				}
			}
		}.start();
	}

	/** 重置到登录状态 */
	private void resetToLoginState() {
		// Clearing both totals freezes the panels until the next load, because both display
		// methods skip null data.
		mDataToday=null;
		mDataHis=null;
		mApp.setPberStoped();
		tv_speed.setText(mApp.getSpeedStr()+ " km/h");
		pro_start.setVisibility(View.VISIBLE);
		// The start progress view is rewound, so a later press in onClickStart opens the scanner
		// instead of resending start.
		pro_start.resetProgress();
		btn_stop.setVisibility(View.GONE);
		tv_status.setText("0");
	}

	/**
	 * 登录第3步
	 */
	public void loginPber3() {
		final SysConfig sc = mApp.getSysConfig();
		final String barcodeid = sc.getBarcode();
		// The login is sent only when CheckUserUtil accepts the config and barcode; otherwise
		// nothing happens here.
		if (CheckUserUtil.isDataReady(getActivity(), sc, barcodeid)) {
			new Thread() {
				@Override
				public void run() {
					try {
						LogMe.d("myFragment", "--------loginPber3");
						SocketUtil.sendLogin(barcodeid, sc.getPhone(),
								sc.getMemberId(), sc.getSex(), sc.getHeight(),
								sc.getWeight(), sc.getAge(), null);
					} catch (Exception e) {
						e.printStackTrace();
						setTopMsg("无法发送登录指令到跑步机！");
					}
				}
			}.start();
		}
	}

	private void setTopMsg(String msg) {
		// Every status message in this screen is a toast routed through this method, including
		// those raised on worker threads.
		DialogUtil.showToastOnUIThread(ctx, msg);
	}

	/**
	 * 询问确定的弹框
	 * 
	 * @param msg
	 */
	private void showYesOrNotDlg(String msg) {
		DialogUtil.showAlertYesNo(ctx, msg, new MyCallback<Boolean>() {
			@Override
			public void onCallback(Boolean yes) {
				if (yes) {
					toWifiActivitySetting();
				}
			}
		});
	}

	/** 关闭服务 */
	private void stopService() {
		Intent reConnectService = new Intent(getActivity(),
				ReConnectService.class);
		getActivity().stopService(reConnectService);
	}

	/** 开启服务 */
	private void connSocket() {
		// The progress animation starts before the service, and onClickStart later reads it
		// through isInProgress.
		pro_start.startProgress();
		LogMe.d("myFragment", "--------connSocket1");
		Intent reConnectService = new Intent(getActivity(),
				ReConnectService.class);
		getActivity().startService(reConnectService);
	}

	private static final int REQUEST_CODE = 0;
	public  void onClickStart(View v) {
		// The profile is checked first. While the progress view runs, start is resent only if the
		// socket is up, and nothing happens if it is down. Otherwise the scanner opens.
		if(isStatusOk()){
			if(pro_start.isInProgress()){
				if(SocketUtil.isSocketOk()){
					pro_start.startProgress();
					sendStart();
				}
			}else{
			Intent i = new Intent(ctx, CaptureActivity.class);
			startActivityForResult(i, REQUEST_CODE);
		}
	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for this request code is handled. The scanned value is normalised,
		// saved locally, uploaded, and then the reconnect service is started.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
			String barcodeId = data.getStringExtra("barcodeid");
			barcodeId=BusyUtil.getBarcode(barcodeId);
			SysConfig sc = mApp.getSysConfig();
			sc.setBarcode(barcodeId);
			mApp.saveSysConfig(sc);
			uploadBarcode(barcodeId);
			connSocket();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public  void onClickStop(View v) {
		// The progress dialog stays up until the stop callback arrives; success shows the start
		// control, failure keeps the stop button.
		DialogUtil.showProgress(ctx);
		mApp.stopPber(ctx, new MyCallback<Boolean>(){
			@Override
			public void onCallback(Boolean success) {
				DialogUtil.dismissProgress();
				if(success){
					btn_stop.setVisibility(View.GONE);
					pro_start.setVisibility(View.VISIBLE);
				}else{
					pro_start.setVisibility(View.GONE);
					btn_stop.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** 上传新的管理器码 */
	private void uploadBarcode(String barcodeid) {
		final LoginConfig lc = mApp.getLoginConfig();
		new Thread() {
			BarcodeMac4j bb = null;

			@Override
			public void run() {
				// The server reply may replace the barcode and add a MAC address, and both are
				// saved on the UI thread. A failure to save shows its message as a toast.
				bb = SysManger.getInstance().uploadBarcode(lc.id, barcodeid);
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bb.isSuccess()) {
							try {
								SysConfig sc = mApp.getSysConfig();
								sc.setBarcode(bb.barcodeid);
								sc.setMac(bb.mac);
								mApp.saveSysConfig(sc);
							} catch (Exception e) {
								DialogUtil.showToastOnUIThread(ctx,
										e.getMessage());
								e.printStackTrace();
							}
						}
					}
				});
			}
		}.start();
	}

	/** 跳转到WiFi设置跑步机的页面 */
	public void toWifiActivitySetting() {
		Intent i = new Intent(ctx, ConnectWifiActivity.class);
		startActivity(i);
	}
  //handler and runnable
	Handler handler=new Handler();
	Runnable runnable=new Runnable(){
		
		@Override
		public void run() {
			// Each tick formats the time left from the latest match time and the end time. "end"
			// blanks both labels and fetches new countdown data; any other value is shown and the
			// tick repeats after 1 s.
			if(mFlagDjs){
			String time= AbDateUtil.djsformatDateStr(mSysConfig.getLatestMatchTime(),mSysConfig.getMatchEndTime());
			if("end".equals(time)){
				tv_djs_time.setText("");
				tv_hdname.setText("");
				loadBsDjsDataAsyn(mApp.getLoginConfig().getUserId());
			}else{
				tv_djs_time.setText(time);
			handler.postDelayed(this, 1000);
			} 	
		}
		}
	};
	int i = 0;
	/** 获得倒计时的数据 */
	private void loadBsDjsDataAsyn(final String memberId) {
		new Thread() {
			public void run() {
				// The fetch runs off the UI thread, and refreshDjsUI applies the result on the UI
				// thread.
				final DjsBean bean = SportManger.djsBsRank(memberId);
				getActivity().runOnUiThread(new Runnable() {
				@Override
					public void run() {
						refreshDjsUI(bean);
					}
				});
			}
		}.start();
	}
	/**
	 * 刷新界面
	 * 
	 * @param bean
	 */
	private void refreshDjsUI(DjsBean bean) {
		if (bean != null) {
			// Success stores the new times and name, and failure blanks all three, so getHdmc
			// turns blank and the countdown stays off; a null bean changes nothing.
			if (bean.isSuccess()) {
				mSysConfig.setLatestMatchTime(bean.getLatestMatchTime());
				mSysConfig.setMatchEndTime(bean.getMatchEndTime());
				mSysConfig.setHdmc(bean.getHdmc());
				mApp.saveSysConfig(mSysConfig);
			} else {
				mSysConfig.setLatestMatchTime("");
				mSysConfig.setMatchEndTime("");
				mSysConfig.setHdmc("");
				mApp.saveSysConfig(mSysConfig);
			}
			// Ticking restarts after 1 s only while the page still has the flag set.
			if(mFlagDjs){
				if(!Validator.isBlank(mSysConfig.getHdmc())){//有活动
					tv_hdname.setText(mSysConfig.getHdmc());
					Log.e("djs time22",mSysConfig.getLatestMatchTime());
					handler.postDelayed(runnable, 1000);
				}else{
					tv_hdname.setText("");
					tv_djs_time.setText("");
				}	
			
		}
		}		
	}
	/** 获取历史数据 */
	private void loadHisDataAsyn(final String memberId) {
		new Thread() {
			public void run() {
				mDataHis = SportManger.loadHisData(memberId);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null or unsuccessful result leaves the history panel unchanged.
						if (mDataHis == null) {
							return;
						}
						if (mDataHis.isSuccess()) {
							refreshHisUI(null);
						} else if ("2".equals(mDataHis.errorCode)) {
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 更新历史界面运动消耗数据（最新数据刷新、发送开始指令时）
	 * 
	 * @param mSocketData4j
	 */
	private void refreshHisUI(SocketData4j mSocketData4j) {
		try {
			if (mDataHis != null) {
				// Base plus optional live values, as in updateUIToday. Any exception stops the
				// label updates that remain and is only printed.
				double t = mDataHis.totaltime;
				double f = mDataHis.fat;
				double k = mDataHis.totalkcal;
				Double s = mDataHis.totalstep;
				double su = mDataHis.sugar;
				double dis = mDataHis.totaldistance;
				if (mSocketData4j != null) {
					t = t + mSocketData4j.time.intValue();
					f = f + mSocketData4j.pbj_fat;
					k = k + mSocketData4j.pbj_nenghao;
					s =s+ mSocketData4j.pbj_step.intValue();
					su = su + mSocketData4j.pbj_sugar;
					dis =dis+ mSocketData4j.pbj_distance;
				}
				String tt;
				// The time is truncated to whole seconds before it is formatted, so 125.9 becomes
				// "2分".
				tt = getTimeIntervalStr((long) t);
				LogMe.d("time", "------------------" + t+ "--------" + tt);
				tv_his_cost_time.setText(tt);
				tv_his_fat.setText(NumUtil.format(f, 2) + "克");
				tv_his_kcal.setText(NumUtil.format(k, 2) + "千卡");
				tv_his_step.setText((s == null ? 0 : s.intValue()) + "步");
				tv_his_sugar.setText(NumUtil.format(su, 2) + "克");
				String distance = NumUtil.format(dis, 2);
				tv_his_distance.setText(distance + "千米");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 显示弹框、确认是否加入领跑
	 * @param msg
	 */
	private void showAlertJoinMsg(String msg){
		DialogUtil.showAlertOkCancel(ctx, msg, new MyCallback<Boolean>() {
			@Override
			public void onCallback(Boolean yes) {
				// The choice is stored as follow mode for yes and no alike. On yes, a worker
				// thread starts leader mode only when the current user is the creator, then always
				// requests speed sync with "1".
				mApp.setOpenLead(yes);
				if (yes) {
					new Thread(){
						public void run() {
							try {
								if(mApp.getLoginConfig().getUserId().equals(mApp.getCurrSportCreatorId())){
									SocketUtil.startSportWithLeader(mSysConfig.getBarcode());
								}
								SocketUtil.synSpeedOrNot(mSysConfig.getBarcode(), "1");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}.start();
				}
			}
		});
	}
}
