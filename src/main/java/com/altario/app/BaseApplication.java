/*
 * Keeps a list of every activity between its creation and destruction through lifecycle callbacks,
 * so that clearActivity() can finish them all at once. Subclasses supply the database, the saved
 * login, service stop and quit.
 */
package com.altario.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.altario.app.entity.ILoginConfig;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 应用基类：记录已打开的界面（创建时加入，销毁时移除）
 */
public abstract class BaseApplication extends Application {

	/**
	 * Only the callbacks registered in onCreate change this list; clearActivity() reads it and
	 * empties it.
	 */
	private final List<Activity> mActivities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				mActivities.add(a);
			}
			public void onActivityDestroyed(Activity a) {
				mActivities.remove(a);
			}
			public void onActivityStarted(Activity a) {
			}
			public void onActivityResumed(Activity a) {
			}
			public void onActivityPaused(Activity a) {
			}
			public void onActivityStopped(Activity a) {
			}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}
		});
	}

	/** 关闭所有打开的界面 */
	public void clearActivity() {
		// The loop runs over a copy, so that a removal by onActivityDestroyed cannot disturb it.
		for (Activity a : new ArrayList<Activity>(mActivities)) {
			a.finish();
		}
		// The list is emptied at once. Later destroy callbacks then remove nothing, which is
		// harmless.
		mActivities.clear();
	}

	public abstract FinalDb getFinalDb();

	public abstract ILoginConfig getLoginConfig();

	public abstract void saveLoginConfig(ILoginConfig m);

	public abstract void stopService();

	public abstract void quit();
}
