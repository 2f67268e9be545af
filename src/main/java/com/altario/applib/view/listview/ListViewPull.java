/*
 * Pull-to-refresh list whose refreshes started from code also notify the listener. It adds a
 * load-more trigger that switches the library into pull-from-end mode through reflection.
 */
package com.altario.applib.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;

/**
 * 下拉刷新 / 上拉加载更多列表
 */
public class ListViewPull extends PullToRefreshListView {

	public ListViewPull(Context context) {
		super(context);
	}

	public ListViewPull(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 库的 setRefreshing() 只显示刷新中而不通知监听器；由代码开始的刷新在此按当前方向调用 OnRefreshListener2。
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onRefreshing(boolean doScroll) {
		super.onRefreshing(doScroll);
		// Only refreshes started from code (MANUAL_REFRESHING) are passed on here; gesture
		// refreshes go through the library.
		if (getState() != State.MANUAL_REFRESHING) {
			return;
		}
		try {
			Field l = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			l.setAccessible(true);
			OnRefreshListener2<ListView> listener = (OnRefreshListener2<ListView>) l.get(this);
			if (listener == null) {
				return;
			}
			// The mode picks the callback. setLoadingMore sets PULL_FROM_END beforehand, so its
			// refresh reaches onPullUpToRefresh.
			if (getCurrentMode() == Mode.PULL_FROM_END) {
				listener.onPullUpToRefresh(this);
			} else {
				listener.onPullDownToRefresh(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始上拉加载：显示底部加载中并调用 OnRefreshListener2.onPullUpToRefresh。
	 * 库中当前模式为私有字段，且只在手势中改变，故此处设置。
	 */
	public void setLoadingMore() {
		// Skipping while a refresh runs avoids starting a second load.
		if (isRefreshing()) {
			return;
		}
		try {
			Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
			mode.setAccessible(true);
			// If the field cannot be set, the refresh below still runs, in whatever mode was
			// current.
			mode.set(this, Mode.PULL_FROM_END);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With doScroll true, this leads to onRefreshing above, which calls the listener.
		setRefreshing(true);
	}
}
