/*
 * Checks under Robolectric that the application class is MyApplication, and that LoginActivity,
 * taken through create, start and resume by setup(), inflates the phone, password,
 * verification-code and login views.
 */
package com.telmetia.app.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telmetia.app.MyApplication;
import com.telmetia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherShowsTheLoginForm() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.et_phone));
		assertNotNull(a.findViewById(R.id.et_password));
		assertNotNull(a.findViewById(R.id.btn_vercode));
		assertNotNull(a.findViewById(R.id.btn_login));
	}
}
