/*
 * Shows another member's profile, chosen by the memberId extra, and opens that member's data view
 * when tapped. onCreate reads the extras, takes the title from the name when one is given, and
 * starts loadData. loadData fetches the profile on a background thread and fills the views on the
 * UI thread only when the result succeeds. The result is kept in uc so that onClickData can reuse
 * it.
 */
package com.telmetia.app.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.app.util.DownloadUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.R;
import com.telmetia.app.entity.UserCenter4j;
import com.telmetia.app.manager.MemberManger;
import com.telmetia.app.util.ViewUtil;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 用户主页
 */
public class UserHomeActivity extends BaseRunnerActivity {

	private String mMemberId;
	private String mName;
	private String mHeadUrl;
	@ViewInject(id = R.id.iv_head)
	private ImageView iv_head;
	@ViewInject(id = R.id.tv_nickname)
	private TextView tv_nickname;
	@ViewInject(id = R.id.tv_addr)
	private TextView tv_addr;
	@ViewInject(id = R.id.tv_sex)
	private TextView tv_sex;
	@ViewInject(id = R.id.tv_age)
	private TextView tv_age;
	@ViewInject(id = R.id.tv_height)
	private TextView tv_height;
	@ViewInject(id = R.id.tv_weight)
	private TextView tv_weight;
	@ViewInject(id = R.id.ll_data,click="onClickData")
	private View ll_data;
	
	
	/**
	 * Written by the loader thread and null until the fetch returns, which onClickData checks.
	 */
	UserCenter4j uc; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("用户数据");
		setContentView(R.layout.activity_user_home);
		mMemberId = getIntent().getStringExtra("memberId");
		mName = getIntent().getStringExtra("name");
		mHeadUrl = getIntent().getStringExtra("headUrl");
		// Without a name extra the generic title stays.
		if (mName != null) {
			setTitle(mName + "的用户数据");
		}
		
		loadData(mMemberId);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	private void loadData(final String memberId){
		new Thread(){
			public void run(){
				uc=MemberManger.getInstance().loadUserCenterInfo(memberId);
				UserHomeActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// On failure the views keep their layout defaults and no message is shown.
						if (uc.isSuccess()) {
							initUI(uc);
						}
					}
				});
			}
		}.start();
	}
	
	public void onClickData(View v){
		// 数据尚未加载完成或加载失败
		if (uc == null || !uc.isSuccess()) {
			return;
		}
		// Passes the loaded profile's name, id, head URL and sex, not the intent extras.
		ViewUtil.toUserData(ctx, uc.name,uc.memberId,uc.getHeadUrl(getMyApplication()),uc.sex); 
	}

	/**
	 * 初始化用户 界面
	 * @param config
	 */
	private void initUI(UserCenter4j config) {
		String headUrl = config.picpath;
		// The image loads only when picpath is set; the placeholder also serves as the error
		// image.
		if (Validator.isNotEmpty(headUrl)) {
			DownloadUtil.loadImage(iv_head,config.getHeadUrl(getMyApplication()),
					null, R.mipmap.icon_head_title, R.mipmap.icon_head_title);
		}

		// Each field is set only when it is nonempty, so missing values leave the layout's text in
		// place.
		if (Validator.isNotEmpty(config.name)) {
			tv_nickname.setText(config.name);
		}
		if (Validator.isNotEmpty(config.getAddress())) {
			tv_addr.setText(config.getAddress());
		}
		String sex = config.sex;
		if (Validator.isNotEmpty(sex)) {
			setSexValue(sex);
		}

		if (Validator.isNotEmpty(config.age)) {
			tv_age.setText(config.age);// 年龄
		}

		// A weight or height that is null or "0" is shown blank instead of as zero.
		tv_weight.setText(config.weight == null ||  config.weight.equals("0") ? "" : config.weight);
		tv_height.setText(config.height == null || config.height.equals("0") ? "" : config.height);
	}

	/**
	 * 设置性别
	 * 
	 * @param sex
	 */
	public void setSexValue(String sex) {
		try {
			// null or "1" reads as 男 and any other value as 女; initUI calls this only with a
			// nonempty value.
			if (sex == null || "1".equals(sex)) {
				tv_sex.setText("男");
			} else {
				tv_sex.setText("女");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
