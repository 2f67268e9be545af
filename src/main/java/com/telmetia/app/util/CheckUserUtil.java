/*
 * Checks the two things needed before an action: a bound barcode and complete user info. It
 * returns true only when both hold. A blank barcode brings up a yes/no dialog whose yes opens the
 * scanner. Incomplete info opens the info form and shows a toast.
 */
package com.telmetia.app.util;

import android.app.Activity;
import android.content.Intent;

import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.sport.CaptureActivity;

public class CheckUserUtil {
	
	public static boolean isDataReady(final Activity ctx,SysConfig sc, String barcodeid) {
		boolean isReady=false;
		
		//检查条码，返回false/或启动实体跑步机扫描界面
		if( Validator.isBlank( barcodeid ) ){
			// The answer arrives after this method has already returned false, so callers cannot
			// wait on it.
			DialogUtil.showAlertYesNo(ctx, "您尚未绑定跑步机！是否进行绑定？", new MyCallback<Boolean>() {
				@Override
				public void onCallback(Boolean yes) {
					if (yes) {
						Intent i=new Intent(ctx, CaptureActivity.class);
						ctx.startActivity(i);
					}
				}
			});
			
			return isReady;
		}
		
		//检查用户信息，返回false/或启动完善信息的界面
		if( !sc.isInfoReay() ){
			Intent i=new Intent(ctx, FormUserInfoActivity.class);
			ctx.startActivity(i);
			DialogUtil.showToasMsg(ctx, "请完善个人信息！");
			return isReady;
		}
		
		return true;
	}
}
