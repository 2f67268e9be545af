/*
 * Shows the user's cumulative exercise totals. onCreate starts a worker thread that fetches the
 * history for the login id through SportManger. Back on the UI thread, it fills the history labels
 * only when the result is non-null and reports success. refreshHisUI can add one live SocketData4j
 * sample on top of the stored totals, but the load path passes null.
 */
package com.telmetia.app.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.altario.app.util.DialogUtil;
import com.altario.app.util.NumUtil;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.SocketData4j;
import com.telmetia.app.entity.SportConsume4j;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SportManger;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 历史
 */
public class HistoryDataActivity extends BaseRunnerActivity {

	@ViewInject(id =R.id.tv_sugar)private TextView tv_sugar;
	@ViewInject(id =R.id.tv_kcal)private TextView tv_kcal;
	@ViewInject(id =R.id.tv_fat)private TextView tv_fat;
	@ViewInject(id =R.id.tv_setp)private TextView tv_setp;
	@ViewInject(id =R.id.tv_curr_cost_time)private TextView tv_curr_cost_time;
	 @ViewInject(id =R.id.tv_msg_top)private TextView tv_msg_top;
	@ViewInject(id =R.id.tv_status)private TextView tv_status;
	@ViewInject(id =R.id.tv_speed)private TextView tv_speed;
	
	@ViewInject(id =R.id.tv_his_cost_time)private TextView tv_his_cost_time;
	@ViewInject(id =R.id.tv_his_distance)private TextView tv_his_distance;
	@ViewInject(id =R.id.tv_his_fat)private TextView tv_his_fat;
	@ViewInject(id =R.id.tv_his_step)private TextView tv_his_step;
	@ViewInject(id =R.id.tv_his_kcal)private TextView tv_his_kcal;
	@ViewInject(id =R.id.tv_his_sugar)private TextView tv_his_sugar;
	
	
	private SportConsume4j mDataHis;
	private static Activity ctx;
	/**
	 * Static, so it holds the application from whichever instance ran onCreate most recently.
	 */
	private static MyApplication mApp;
	private SysConfig mSysConfig;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_data);
		mApp = getMyApplication();
		
		mSysConfig = getSysConfig();
		
		loadHisDataAsyn();
	}
	
	private void loadHisDataAsyn() { 
		new Thread() {
			@Override
			public void run() { 
				// Runs on the worker thread; the UI runnable posted next reads mDataHis after this
				// assignment.
				mDataHis = SportManger.loadHisData(getLoginConfig().id);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The progress dialog is dismissed whether or not the load succeeded; on
						// failure the labels keep their layout text.
						DialogUtil.dismissProgress();
						if(null!=mDataHis&&mDataHis.isSuccess()){
							refreshHisUI(null);
						}
					}
				});
			}
		}.start();
	}
	
   	private  void refreshHisUI(SocketData4j d) {
   		if(mDataHis!=null){
   			double t = mDataHis.totaltime;
   			double f = mDataHis.fat;
   			double k = mDataHis.totalkcal;
   			Double s = mDataHis.totalstep;
   			double su =   mDataHis.sugar;
   			double dis =mDataHis.totaldistance;
   			// When a sample is given, each of its six fields is added to the matching total; for
   			// example, totaltime 600 plus sample time 60 formats as 11 minutes.
   			if(d!=null){
   				t+= d.time;
   				f+= d.pbj_fat;
   				k+= d.pbj_nenghao;
   				s+= d.pbj_step;
   				su+= d.pbj_sugar;
   				dis+=d.pbj_distance;
   				
   			}
   			// Seconds are truncated to a whole number before formatting.
   			String tt = getTimeIntervalStr((long) t);
   			tv_his_cost_time.setText(tt);
   			tv_his_fat.setText(NumUtil.format(f, 2)+"克");
   			tv_his_kcal.setText(NumUtil.format(k, 2)+"千卡");
   			// Steps are truncated rather than rounded, so 1234.9 shows as "1234步".
   			tv_his_step.setText(s.intValue()+"步");
   			tv_his_sugar.setText(NumUtil.format(su, 2)+"克");
   			String distance = NumUtil.format(dis, 2);
   			tv_his_distance.setText(distance+"千米");
   		}	
   	}
	
	public static String getTimeIntervalStr(long second){
		StringBuilder sb = new StringBuilder();
		try{
			// For example, 90061 seconds gives 1501 minutes: minutes 1501 % 60 = 1, hours 25 % 24
			// = 1, days 25 / 24 = 1, producing "1天1时1分".
			long minutes = (second / 60) % 60;
			long hours = ((second / 60) / 60) % 24;
			long days = ((second / 60) / 60) / 24;
			// Zero gives "0分", which is also what any value from 1 to 59 seconds produces.
			if (second == 0) {
				sb.append("0分");
			} else {
				if (days > 0)
					sb.append(days).append("天");

				if (hours > 0)
					sb.append(hours).append("时");

				// This test is always true, so any non-zero input ends with a minute count; zero
				// days and zero hours are omitted, and 3600 gives "1时0分".
				if (minutes >= 0)
					sb.append(minutes).append("分");

			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	 
}
