/*
 * A one-method callback that dialogs and other helpers use to return a single result.
 */
package com.altario.app.core;

/** 通用回调 */
public interface MyCallback<T> {
	void onCallback(T arg);
}
