/*
 * Shows usage totals for the machine identified by the configured barcode and decides whether to
 * show the maintenance suggestion button. loadDataPber fetches the data on a background thread,
 * then closes the progress dialog and fills the views on the UI thread.
 */
package com.telmetia.app.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.altario.app.util.DialogUtil;
import com.altario.app.util.NumUtil;
import com.telmetia.app.R;
import com.telmetia.app.entity.PberData4j;
import com.telmetia.app.manager.MemberManger;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 跑步机保养
 * 
 */
public class PberMaintain extends BaseRunnerActivity {
	@ViewInject(id = R.id.tv_distance)
	private TextView tv_distance;
	@ViewInject(id = R.id.tv_time)
	private TextView tv_time;
	@ViewInject(id = R.id.btn_sug)
	private TextView btn_sug;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("跑步机保养");
		setContentView(R.layout.activity_pber_maintain);
		loadDataPber();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings menu item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	//查询 跑步机保养信息
	private void loadDataPber() {
		DialogUtil.showProgress(this);
		new Thread() {
			PberData4j f4j;

			public void run() {
				f4j = MemberManger.getInstance().loadPberData(
						getSysConfig().getBarcode());
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.dismissProgress();
						// errorCode 0 means success, 1 stays silent, and any other code shows a
						// failure toast.
						if (f4j.errorCode==0) {
							tv_distance.setText(NumUtil.format(
									f4j.totaldistance, 2));
							// Time is shown divided by 3600, so a raw 7200 is shown as 2.
							tv_time.setText(NumUtil.format(
									f4j.totaltime / 3600d, 2));
							//显示保养按钮
							if (f4j.totaltime>2.88E06) {
								btn_sug.setVisibility(View.VISIBLE);
							}else{
								btn_sug.setVisibility(View.GONE);
							}
						} else if(1!=f4j.errorCode){
							DialogUtil.showToasMsg(ctx, "获取跑步机信息失败！");
						}
					}
				});
			}
		}.start();
	}
}
