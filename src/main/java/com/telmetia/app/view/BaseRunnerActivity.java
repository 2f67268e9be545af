/*
 * Base screen that stores itself in ctx for use by inner classes. It exposes the application's
 * system and login configuration through typed accessors.
 */
package com.telmetia.app.view;

import android.os.Bundle;

import com.altario.app.view.BaseFragmentActivity;
import com.telmetia.app.MyApplication;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SysConfig;

/**
 * 带标题栏的界面基类
 */
public class BaseRunnerActivity extends BaseFragmentActivity {

	protected BaseRunnerActivity ctx ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ctx is set only after super.onCreate returns, so it is still null while the superclass's
		// onCreate runs.
		ctx = this ;
	}
	
	public MyApplication getMyApplication(){
		// The cast requires the running application to be a MyApplication; any other type throws
		// ClassCastException.
		return (MyApplication) getBaseApplication();
	}
	
	public SysConfig getSysConfig(){
		return getMyApplication().getSysConfig();
	}

	@Override
	public LoginConfig getLoginConfig(){
		return getMyApplication().getLoginConfig();
	}
}
