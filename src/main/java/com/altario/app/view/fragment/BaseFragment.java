/*
 * Fragment base with a shortcut to the BaseApplication.
 */
package com.altario.app.view.fragment;

import android.support.v4.app.Fragment;

import com.altario.app.BaseApplication;

public class BaseFragment extends Fragment {

	public BaseApplication getApp() {
		// Valid only while attached, since it goes through getActivity().
		return (BaseApplication) getActivity().getApplication();
	}
}
