/*
 * Gives shared access to a context and the BaseApplication.
 */
package com.altario.app.view;

import android.content.Context;

import com.altario.app.BaseApplication;

public interface IActivitySupport {
	Context getContext();

	BaseApplication getBaseApplication();
}
