/*
 * Checks the main screen's four tabs, the header buttons shown on each tab, the
 * press-back-twice-to-leave rule, and quitting from the Settings tab. After each tab click the
 * main looper is idled before the title, label colours and header visibility are read, and
 * launches are confirmed through assertStarted. Quitting runs under a temporary SecurityManager
 * whose checkExit throws. Afterwards the test checks that the stored login records and the saved
 * phone are cleared.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altario.app.util.PrefManager;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.view.ListUserNearbyActivity;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.sport.SprotCreateActivity;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main screen tabs, header buttons, back twice to leave; quitting from Settings. */
public class MainScreenJobsTest extends AppTest {

	/**
	 * Polls the queue of started intents until one for c appears. getNextStartedActivity removes
	 * each intent it returns, so unrelated launches queued before the match are dropped.
	 */
	private void assertStarted(Class<?> c) {
		idleUntil(c.getSimpleName() + " started", () -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			return i != null && c.getName().equals(i.getComponent().getClassName());
		});
	}

	/**
	 * Sends a back-key ACTION_DOWN event through the activity's key dispatch.
	 */
	private static void back(MainActivity m) {
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void tabsHeaderButtonsAndBackTwiceToLeave() throws Exception {
		login("13911000011");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = m.getWindow().getDecorView();
		View left = m.findViewById(R.id.tv_left), right = m.findViewById(R.id.tv_right);
		LinearLayout tabs = m.findViewById(R.id.ll_tabItems);
		String[] labels = { "我", "活动", "排行榜", "设置" }, titles = { "今日锻炼", "活动", "排行榜", "设置" };
		int red = m.getResources().getColor(R.color.red);
		assertEquals(4, tabs.getChildCount());
		// The order 1, 2, 3, 0 ends on the first tab. It checks that only the selected label is
		// red, the left button shows only on tab 2, and the right button only on tabs 0 and 1.
		for (int t : new int[] { 1, 2, 3, 0 }) {
			tabs.getChildAt(t).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[t], text(root, R.id.tv_title));
			for (int k = 0; k < 4; k++) {
				TextView label = (TextView) ((LinearLayout) tabs.getChildAt(k)).getChildAt(1);
				assertEquals(labels[k], label.getText().toString());
				assertEquals(k == t, label.getCurrentTextColor() == red);
			}
			assertEquals(t == 2, left.getVisibility() == View.VISIBLE);
			assertEquals(t < 2, right.getVisibility() == View.VISIBLE);
			if (t == 1) {
				right.performClick();
				assertStarted(SprotCreateActivity.class);
			} else if (t == 2) {
				left.performClick();
				assertStarted(ListUserNearbyActivity.class);
			}
		}
		back(m);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// 2 秒后再按只是再提示一次
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		int toasts = ShadowToast.shownToastCount();
		back(m);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(m.isFinishing());
		// Pressed right away, inside the window, this second press finishes the activity.
		back(m);
		idleUntil("main screen closed", m::isFinishing);
	}

	@Test
	public void quitFromSettingsClearsTheLogin() {
		login("13911000012");
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("indexTab", 3))
				.setup().get();
		assertEquals("13911000012", PrefManager.getString(app, "phone"));
		m.findViewById(R.id.btn_quit).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出跑伴吗？", shadowOf(d).getMessage().toString());
		// The current manager is kept so that finally can put it back.
		SecurityManager sm = System.getSecurityManager();
		// checkPermission allows everything while checkExit throws, so an exit call on the quit
		// path cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleUntil("main screen closed", m::isFinishing);
		} finally {
			System.setSecurityManager(sm);
		}
		// After quitting, the SysConfig and LoginConfig tables are empty and the stored phone is
		// blank.
		assertTrue(app.getFinalDb().findAll(SysConfig.class).isEmpty());
		assertTrue(app.getFinalDb().findAll(LoginConfig.class).isEmpty());
		assertEquals("", PrefManager.getString(app, "phone"));
	}
}
