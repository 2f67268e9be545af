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
	 * 开始上拉加载：显示底部加载中并调用 OnRefreshListener2.onPullUpToRefresh。
	 * 库中当前模式与监听器为私有字段，且只在手势中触发，故此处取用。
	 */
	@SuppressWarnings("unchecked")
	public void setLoadingMore() {
		if (isRefreshing()) {
			return;
		}
		try {
			Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
			mode.setAccessible(true);
			mode.set(this, Mode.PULL_FROM_END);
			setRefreshing(true);
			Field l = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			l.setAccessible(true);
			OnRefreshListener2<ListView> listener = (OnRefreshListener2<ListView>) l.get(this);
			if (listener != null) {
				listener.onPullUpToRefresh(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
