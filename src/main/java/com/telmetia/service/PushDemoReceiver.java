/*
 * Receives push broadcasts from the Getui SDK and acts only on action 10001. For that action it
 * sends a feedback receipt for the task and message ids, decodes the payload bytes as text, and
 * posts a local notification that opens MainActivity. The notification appears only when the app's
 * system config has the receive setting on. Posting goes through setNotiType, which builds the
 * notification and keeps the manager in a field.
 */
package com.telmetia.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.view.MainActivity;

public class PushDemoReceiver extends BroadcastReceiver {

	private NotificationManager myNotiManager;
	private Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx =context;
		Bundle bundle = intent.getExtras();
		// getInt returns 0 when "action" is absent, so such intents fall through to the default
		// branch.
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");

			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
			if (payload != null) {
				String data;
				try {
					// Decodes with the platform default charset.
					data = new String(payload);
					// Only the exact string "1" enables the notification; any other value,
					// including null, suppresses it. Any exception from the config lookup is
					// caught below.
					if("1".equals(MyApplication.getInstance().getSysConfig().getIsRecevice())){
						setNotiType(context,R.mipmap.ic_launcher,"跑伴消息",data,MainActivity.class);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 *发送本地notification 
	 *
	 * @param iconId 图标
	 * @param subject 标题
	 * @param body 内容
	 * @param activily 目标class 
	 */
	@SuppressLint("NewApi")
	private void setNotiType(Context ctx,int iconId, String subject, String body, Class activily ){

		myNotiManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		//点击notification后转移页面
        Intent notifyIntent = new Intent(ctx, activily);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Request code 0 with no flags, so each call matches the same existing PendingIntent for
		// this target.
		PendingIntent appIntent = PendingIntent.getActivity(ctx, 0, notifyIntent, 0);
		//实例化notification
		Notification myNoti = new Notification.Builder(ctx)
			.setAutoCancel(true)

			//Required
			.setSmallIcon(iconId)

			.setContentTitle(subject)
			.setDefaults(Notification.DEFAULT_SOUND)//设置默认的提示音

			.setContentText(body)
			.setContentIntent(appIntent)
			.build();

		// Fixed id 0 makes each new message replace the previous notification instead of stacking.
		myNotiManager.notify(0, myNoti);
	}
}
