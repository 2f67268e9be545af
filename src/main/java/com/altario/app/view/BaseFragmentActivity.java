/*
 * Base activity whose setContentView overrides call FinalActivity.initInjectedView right after the
 * content is set. Annotated view fields are therefore filled without findViewById calls. It also
 * reaches the shared application for the login, toasts, status bar color and quitting.
 */
package com.altario.app.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Toast;

import com.altario.app.BaseApplication;
import com.altario.app.entity.ILoginConfig;

import net.tsz.afinal.FinalActivity;

/**
 * 界面基类：设置内容视图后注入 @ViewInject 控件
 */
public class BaseFragmentActivity extends FragmentActivity implements IActivitySupport {

	/**
	 * Set in onCreate, so it is null before then.
	 */
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection has to follow super.setContentView, because the views exist only after that.
		// All three overloads keep this order.
		FinalActivity.initInjectedView(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		FinalActivity.initInjectedView(this);
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		super.setContentView(view, params);
		FinalActivity.initInjectedView(this);
	}

	public Context getContext() {
		return this;
	}

	public BaseApplication getBaseApplication() {
		// Works only while the manifest's application class is a BaseApplication subclass.
		return (BaseApplication) getApplication();
	}

	public ILoginConfig getLoginConfig() {
		return getBaseApplication().getLoginConfig();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** 设置状态栏颜色 */
	public void setSystemBarStyle(int colorRes) {
		// The flag is needed for setStatusBarColor to take effect.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(getResources().getColor(colorRes));
	}

	/** 退出应用 */
	public void quitApp() {
		getBaseApplication().quit();
	}
}
