package com.telmetia.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.altario.app.util.MD5;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.LoginActivity;
import com.telmetia.app.view.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** Test helpers: the stub servers on loopback (through pber.host), waiting, and a phone login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static boolean started;
	protected MyApplication app;

	@Before
	public void startServers() throws Exception {
		if (!started) {
			StubServers.start(0, 0);
			started = true;
		}
		System.setProperty("pber.host", StubServers.host());
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, its clock going with the real one, and waits (15 s at most) until the condition holds. */
	public static void idleUntil(String what, Callable<Boolean> c) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				if (Boolean.TRUE.equals(c.call())) {
					return;
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out: " + what);
	}

	/** Runs the main looper for a while (background work that is expected to change nothing). */
	public static void idleFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Runs the action, then waits (15 s at most each) for the plain threads it started; what they post stays queued. */
	public static void runAndJoin(Runnable action) throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(15000);
	}

	/** Ends a pull on the list as the library does when the finger lets go: its OnRefreshListener is called. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(PullToRefreshBase list) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(list)).onRefresh(list);
	}

	/** The bridge's word that the treadmill is online ("1") or not, as the service passes it on; returns what the app then holds. */
	protected boolean online(String flag) {
		app.sendBroadcast(new Intent("action_socket_data").putExtra("json", "{'cmd':'pbjOnline','online':'" + flag + "'}"));
		shadowOf(Looper.getMainLooper()).idle();
		return app.isPberOnLine();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits until the app starts an activity of that class (skipping others); returns its intent. */
	protected Intent started(Class<?> c) {
		Intent[] got = new Intent[1];
		idleUntil(c.getSimpleName() + " started", () -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null)
				if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()))
					return (got[0] = i) != null;
			return false;
		});
		return got[0];
	}

	/** Logs in with a phone number and its SMS code through the login screen; returns the stored SysConfig. */
	protected SysConfig login(String phone) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SportManger.getInstance().getVerCode(phone, "paoban", MD5.toMD5("VERCODE_KEY_PLACEHOLDER"));
		((TextView) a.findViewById(R.id.et_phone)).setText(phone);
		((TextView) a.findViewById(R.id.et_password)).setText(StubServers.smsCode(phone));
		a.findViewById(R.id.btn_login).performClick();
		started(MainActivity.class);
		SysConfig sc = app.getSysConfig();
		assertTrue(sc.isSuccess());
		return sc;
	}
}
