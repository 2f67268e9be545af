/*
 * Hosts UserDataFragment in fl_content. It copies the memberId, sex, name and headUrl string
 * extras of its starting intent into the fragment's arguments, and an absent extra is passed on as
 * null.
 */
package com.telmetia.app.view.sport;

import android.os.Bundle;

import com.telmetia.app.R;
import com.telmetia.app.view.BaseRunnerFragmentActivity;
import com.telmetia.app.view.sport.fragment.UserDataFragment;

/**
 * 用户的运动数据（参数 memberId、sex、name、headUrl 交给 UserDataFragment）
 */
public class UserDataActivity extends BaseRunnerFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_data);

		UserDataFragment f = new UserDataFragment();
		Bundle b = new Bundle();
		b.putString("memberId", getIntent().getStringExtra("memberId"));
		b.putString("sex", getIntent().getStringExtra("sex"));
		b.putString("name", getIntent().getStringExtra("name"));
		b.putString("headUrl", getIntent().getStringExtra("headUrl"));
		f.setArguments(b);
		// replace keeps a single fragment in fl_content even when onCreate runs again with a
		// restored fragment already there.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, f).commit();
	}

}
