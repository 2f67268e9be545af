/*
 * Logs a user in off the UI thread and then opens the next screen. doInBackground calls login(),
 * which fills the LoginConfig with the stored location and the phone type, copies it into a
 * LoginCmd, and gets a SysConfig from MemberManger. On success, saveUserInfo persists both
 * configs. onPostExecute then binds the push alias, saves the config again and opens MainActivity
 * in a cleared task; on failure it toasts the error and reopens LoginActivity. mSysConfig is
 * written on the background thread and read afterwards on the UI thread.
 */
package com.telmetia.app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.altario.app.util.BeanUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.PhoneUtil;
import com.altario.app.util.PrefManager;
import com.altario.app.view.IActivitySupport;
import com.telmetia.app.MyApplication;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.MemberManger;
import com.telmetia.app.view.LoginActivity;
import com.telmetia.app.view.MainActivity;

@SuppressLint("NewApi") public class LoginTask extends AsyncTask<String, Integer, Integer>{
	private IActivitySupport activitySupport;
	private LoginConfig mLoginConfig;
	private Context context;
    private SysConfig mSysConfig;
    private MyApplication mApp;

    public LoginTask(IActivitySupport activitySupport, LoginConfig lc) {
		this.activitySupport = activitySupport;
		this.mLoginConfig = lc;
		context = activitySupport.getContext();
		this.mApp = (MyApplication) activitySupport.getBaseApplication();
    }

    @Override
    protected void onPreExecute() {
		// 任务启动，执行初始化
    	super.onPreExecute();
    }

    // 主要方法，后台耗时操作
    @Override
    protected Integer doInBackground(String... params) {
		//准备登陆信息
		login();
		// The return value is not used; the outcome travels to onPostExecute through mSysConfig.
		return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Integer result) {
		//后台处理完成提示用户结果，或者更改UI
		if(mSysConfig.isSuccess()){

			loginIM(mSysConfig);

			((MyApplication)activitySupport.getBaseApplication()).saveSysConfig(mSysConfig);
			
			Intent i=new Intent(context, MainActivity.class);
			// CLEAR_TASK needs NEW_TASK and drops the existing back stack, so Back cannot return
			// to the previous screen.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
		}else{
			Toast.makeText(context, mSysConfig.errorDesc, Toast.LENGTH_SHORT).show();
			Intent i=new Intent(context, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
		}
		super.onPostExecute(result);
    }

	/**
	 * Call only after a successful login. It copies the server's member id and name into
	 * LoginConfig and the password into SysConfig before both are saved.
	 */
	private void saveUserInfo() {
		mLoginConfig.setId(mSysConfig.getMemberId());
		mSysConfig.setPwd(mLoginConfig.getPassword());
		
		mLoginConfig.setName(mSysConfig.getName());
		mApp.saveLoginConfig(mLoginConfig);
		mApp.saveSysConfig(mSysConfig);
	}
	
	/**登陆操作*/
	private void login(){
		//手机号
		mLoginConfig.setPhone(mLoginConfig.phone);
		//读取保存的定位
		Float longitude=PrefManager.getFloat(context, "longitude");
		Float latitude=PrefManager.getFloat(context, "latitude");
		// The stored floats are widened to double for the request.
		mLoginConfig.setLongitude(longitude.doubleValue());
		mLoginConfig.setLatitude(latitude.doubleValue());
		//手机类型
		mLoginConfig.setPhoneType("0:"+PhoneUtil.getPhoneType());//0:安卓手机
		//原手机号
		mLoginConfig.phone=mLoginConfig.phone;
		
				
		LoginCmd lc=new LoginCmd();
		// After the bulk copy, pwd, picpath and name are set explicitly from LoginConfig's getters
		// and fields.
		BeanUtil.copyProperties(lc, mLoginConfig, false);
		lc.pwd = mLoginConfig.getPassword();
		lc.picpath = mLoginConfig.headUrl;
		lc.name = mLoginConfig.getName();
		//登录
		mSysConfig=MemberManger.getInstance().login(lc);
		if(mSysConfig.isSuccess()){
			saveUserInfo();
		}
	}

	private void loginIM(SysConfig scGlb) {
		// Binds the push client's alias to the member id.
		PushManager.getInstance().bindAlias(mApp, scGlb.getMemberId());
		LogMe.d("loginIM","=====bindAlias======"+scGlb.getMemberId());
	}

	/**
	 * Request body for MemberManger.login; loginType defaults to "0".
	 */
	public class LoginCmd {

		public String  name;
		public String  pwd;
		public String  phone;
    	public String  phoneType;
    	public Double longitude;
    	public Double latitude;
		public String loginType= "0";
		public Integer  sex;
		public String  uid3;
		public String  picpath;
	}

}
