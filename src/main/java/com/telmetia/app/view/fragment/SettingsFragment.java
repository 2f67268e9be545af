/*
 * Shows the settings screen: three on/off switches stored in the shared SysConfig, links to
 * binding, network, maintenance and profile screens, a quit button and a version check. Each
 * switch flips its "1"/"0" flag on mSysconfig, saves it through mApp, redraws with updateUI and
 * uploads the config on a background thread. The version check fetches the remote version off the
 * UI thread and compares its versionCode with the installed one. If the remote is newer, it offers
 * an update that restarts the task in the update screen. Switch images are refreshed whenever the
 * fragment becomes the visible page.
 */
package com.telmetia.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.PhoneUtil;
import com.altario.app.util.Validator;
import com.altario.app.view.fragment.BaseFragment;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.entity.Version4j;
import com.telmetia.app.manager.SysManger;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.PberMaintain;
import com.telmetia.app.view.component.AppUpdateAcitvity;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.sport.CaptureActivity;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置模块
 */
public class SettingsFragment extends BaseFragment {

	/**
	 * Each click attribute names the public method called when the injected view is tapped, so
	 * renaming a handler breaks its binding.
	 */
	@ViewInject(click = "quiteFromPber", id = R.id.btn_quit)
	private Button btn_quit;
	@ViewInject(click = "onClickSysNotice", id = R.id.iv_sys_notice)
	private ImageView iv_sys_notice;
	@ViewInject(click = "onClickSound", id = R.id.iv_sound)
	private ImageView iv_sound;
	@ViewInject(click="onClickMaintain", id=R.id.ll_maintain)
	private View ll_maintain;
	@ViewInject(click="onClickMaintainNotice", id=R.id.iv_maintain_notice)
	private ImageView iv_maintain_notice;
	@ViewInject(click = "onClickQr", id = R.id.ll_qr)
	private View ll_qr;
	@ViewInject(click = "onClickWifi", id = R.id.ll_wifi)
	private View ll_wifi;
	@ViewInject(click = "onClickVersion", id = R.id.ll_version)
	private View ll_version;
	@ViewInject(id=R.id.tv_version)
	private TextView tv_version;
	@ViewInject(id = R.id.tv_status)
	private TextView tv_status;

	/**
	 * Host activity from onAttach; intents, dialogs and UI-thread posts go through it.
	 */
	private Activity ctx;
	/**
	 * The SysConfig object held by mApp, loaded in onCreateView; the toggles change it in place
	 * before saving.
	 */
	private SysConfig mSysconfig;
	private MyApplication mApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogMe.d("fragment", "SettingsFragment----------onCreateView------");

		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		FinalActivity.initInjectedView(this, rootView);
		mApp = (MyApplication) getApp();
		mSysconfig = ((MyApplication) getApp()).getSysConfig();
		rootView.findViewById(R.id.ll_userinfo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(ctx, FormUserInfoActivity.class);
						startActivity(i);
					}
				});
		return rootView;
	}
	
	//退出系统
	public void quiteFromPber(View view) {
		DialogUtil.showAlertYesNo(ctx, "确定要退出跑伴吗？", new MyCallback<Boolean>() {
			@Override
			public void onCallback(Boolean yes) {
				if (yes) {
					mApp.stopPberAndQuit(ctx, true);
				}
			}
		});
	}
	
	public void onClickMaintain(final View v) {
		// Without a bound barcode, asks whether to scan one and opens the scanner on yes; with
		// one, opens the maintenance screen directly.
		if(Validator.isBlank(mSysconfig.getBarcode())){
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
		}else{
			Intent i = new Intent(ctx, PberMaintain.class);
			startActivity(i);
		}
	}

	/**
	 * Only the value "0" shows a switch as off; any other value, null included, shows it on. Also
	 * sets the version label to the installed version name.
	 */
	private void updateUI(SysConfig sc){
		String isMaintain = mSysconfig.getIsMaintenance();
		if("0".equals(isMaintain)){
			iv_maintain_notice.setImageResource(R.mipmap.switch_off);
		}else{
			iv_maintain_notice.setImageResource(R.mipmap.switch_on);
		}
		
		if("0".equals(mSysconfig.getIsOpenSound())){
			iv_sound.setImageResource(R.mipmap.switch_off);
		}else{
			iv_sound.setImageResource(R.mipmap.switch_on);
		}
		
		if("0".equals(mSysconfig.getIsRecevice())){
			iv_sys_notice.setImageResource(R.mipmap.switch_off);
		}else{
			iv_sys_notice.setImageResource(R.mipmap.switch_on);
		}
		tv_version.setText(PhoneUtil.getVersionName(ctx));
	}
	
	public void onClickMaintainNotice(final View v) {
		//切换系统配置表中的isMaintenance，在"1"和"0"之间切换
		String isMaintain = mSysconfig.getIsMaintenance();
		// Any value other than "1" becomes "1", so an unset flag turns on at the first tap.
		if("1".equals(isMaintain)){
			mSysconfig.setIsMaintenance("0");
		}else{
			mSysconfig.setIsMaintenance("1");
		}
		// The order is save, redraw, then upload, so the switch image shows the new value before
		// the network call starts.
		mApp.saveSysConfig(mSysconfig);
		updateUI(mSysconfig);
		//上传已修改的数据
		uploadData(mSysconfig);
	}
	
	public void onClickSysNotice(final View v) {
		//修改系统配置表中的isRecevice，置为1是表示接受系统通知，否则是不接受系统通知
		String isReceiveNotice = mSysconfig.getIsRecevice();
		// Same flip rule as the maintenance switch, applied to the system-notice flag.
		if("1".equals(isReceiveNotice)){
			mSysconfig.setIsRecevice("0");
		}else{
			mSysconfig.setIsRecevice("1");
		}
		mApp.saveSysConfig(mSysconfig);
		updateUI(mSysconfig);
		//上传已修改的数据
		uploadData(mSysconfig);
	}
	
	public void onClickSound(final View v){
		//修改系统配置表中的isOpenSound，置为1是表示接受声音通知，否则是不接受声音通知
		String sound = mSysconfig.getIsOpenSound();
		// Same flip rule again, applied to the sound flag.
		if("1".equals(sound)){
			mSysconfig.setIsOpenSound("0");
		}else{
			mSysconfig.setIsOpenSound("1");
		}
		mApp.saveSysConfig(mSysconfig);
		updateUI(mSysconfig);
		//上传已修改的数据
		uploadData(mSysconfig);
	}
	
	public void onClickQr(View v) {
		Intent i = new Intent(ctx, CaptureActivity.class);
		startActivity(i);
	}

	public void onClickWifi(View v) {
		Intent i = new Intent(ctx, ConnectWifiActivity.class);
		startActivity(i);
	}

	public void onClickVersion(View v) {
		checkVersionInfo();
	}
	
	/**
	 * Shows a progress dialog, then fetches the remote version on a new thread; the progress
	 * dialog is dismissed on the UI thread whatever the result.
	 */
	public void checkVersionInfo() {
		DialogUtil.showProgress(ctx);
		new Thread() {
			Version4j v;

			@Override
			public void run() {
				v = SysManger.getInstance().loadVersion();
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.dismissProgress();
						//返回success则继续，否则退出
						if (v.isSuccess()) {
							// With installed code 5 and remote 6, the update prompt and the
							// new-version label appear; equal or higher codes only set the
							// no-update label, and a failed fetch leaves the label as it was.
							int code = PhoneUtil
									.getVersionCode(ctx);
							if ( code < v.versioninfo.versionCode) {
								showAlert(v.versioninfo);
							}
							initVersionInof(code,v.versioninfo.versionCode);
						}
					}
				});
			}
		}.start();
	}

	private void initVersionInof(int currCode, int remoteCode) {
		if ( currCode < remoteCode) {
			tv_version.setText("发现新版本");
		} else {
			tv_version.setText("暂无新版本");
		}
	}
	
	/**
	 * Not cancelable, so the user must pick yes or no; no just closes the dialog.
	 */
	private void showAlert(final Version4j.Versioninfo v) {
		new AlertDialog.Builder(ctx)
				.setTitle("升级提示")
				.setCancelable(false)
				.setMessage(
						"发现新版本:" + "\n" + v.releaseNotes
								+ "\n" + " 是否进行升级？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						toUpdate(v, "升级中");
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	private void toUpdate(Version4j.Versioninfo v, String title) {
		Intent i = new Intent(ctx, AppUpdateAcitvity.class);
		i.putExtra("bean", v);
		i.putExtra("title", title);
		// NEW_TASK with CLEAR_TASK discards the current task and makes the update screen its root;
		// finishing ctx then closes the host too.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		ctx.finish();
	}

	@Override
	public void onAttach(Activity activity) {
		ctx = activity;
		super.onAttach(activity);
	}
	
	/**
	 * mSysconfig is null until onCreateView runs, so a visibility change before then skips the
	 * redraw.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		//是否是当前显示的
		if(isVisibleToUser && mSysconfig != null){
			updateUI(mSysconfig);
		}
	}
	
	/**
	 * Saves the config to the server off the UI thread; only a failure is reported, as a toast of
	 * errorDesc, and the local change is not reverted.
	 */
	private void uploadData(final SysConfig sc){
		new Thread() {
			BaseBeanRunners bb;
			@Override
			public void run() {
				bb = SysManger.getInstance().saveSysConfig(sc);
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!bb.isSuccess()) {
							DialogUtil.showToasMsg(ctx, bb.errorDesc);
						}
					}
				});
			}
		}.start();
	}
}
