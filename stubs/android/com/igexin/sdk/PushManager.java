// Stand-in for the Getui push SDK: no push service is reached. The calls record what they were told, and
// deliver() hands a payload to the app as the push broadcast (action com.igexin.sdk.action.PUSH_MESSAGE).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
	private static final PushManager instance = new PushManager();
	private boolean initialized;
	private String alias;
	private final List<String> feedback = new ArrayList<String>();

	public static PushManager getInstance() {
		return instance;
	}

	public synchronized void initialize(Context ctx) {
		initialized = true;
	}

	public synchronized boolean bindAlias(Context ctx, String alias) {
		this.alias = alias;
		return true;
	}

	public synchronized boolean unBindAlias(Context ctx, String alias) {
		if (alias != null && alias.equals(this.alias)) this.alias = null;
		return true;
	}

	/** Records "taskid/messageid/actionid". */
	public synchronized boolean sendFeedbackMessage(Context ctx, String taskid, String messageid, int actionid) {
		feedback.add(taskid + "/" + messageid + "/" + actionid);
		return true;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized String getAlias() {
		return alias;
	}

	public synchronized List<String> getFeedback() {
		return new ArrayList<String>(feedback);
	}

	/** Sends a pushed payload to the app's receiver, as the push service would. */
	public void deliver(Context ctx, byte[] payload, String taskid, String messageid) {
		Intent i = new Intent("com.igexin.sdk.action.PUSH_MESSAGE");
		i.setPackage(ctx.getPackageName());
		i.putExtra("action", 10001);
		i.putExtra("payload", payload);
		i.putExtra("taskid", taskid);
		i.putExtra("messageid", messageid);
		ctx.sendBroadcast(i);
	}
}
