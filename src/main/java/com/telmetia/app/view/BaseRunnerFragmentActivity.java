/*
 * Base class for fragment activities: it stores a self-reference in ctx during onCreate, and
 * reaches the application-wide image loader and system configuration by casting the base
 * application to MyApplication.
 */
package com.telmetia.app.view;

import android.os.Bundle;

import com.altario.app.view.BaseFragmentActivity;
import com.telmetia.app.MyApplication;
import com.telmetia.app.entity.Member;
import com.telmetia.app.entity.SysConfig;

import net.tsz.afinal.FinalBitmap;

public class BaseRunnerFragmentActivity extends BaseFragmentActivity {

	protected BaseRunnerFragmentActivity ctx ;
	private Member mMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this ;
	}
	
	public MyApplication getMyApplication(){
		// The cast throws ClassCastException if the running Application object is not a
		// MyApplication.
		return (MyApplication) getBaseApplication();
	}
	
	public FinalBitmap getFinalBitmap(){
		return getMyApplication().getFinalBitmap();
	} 
	
	public SysConfig getSysConfig(){
		return getMyApplication().getSysConfig();
	}


}
