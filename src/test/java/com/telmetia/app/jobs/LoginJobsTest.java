/*
 * Drives the login screen end to end against stub servers. It covers requesting an SMS code and
 * logging in by phone, and rejecting blank, malformed or wrong input. It also covers
 * QQ/Weixin/Weibo logins, whose platform replies are supplied through umeng.* system properties,
 * and the user agreement page with its decline dialog. Each test builds a LoginActivity, taps
 * views through click, and checks toasts, field hints, the started activity and the SysConfig the
 * app saves; idleUntil waits on conditions that depend on background work.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.view.LoginActivity;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.ProtocalActivity;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Phone login, QQ/Weixin/Weibo login, the user agreement. */
public class LoginJobsTest extends AppTest {

	/**
	 * Taps the view with the given id as a user would, running its click listener at once.
	 */
	private static void click(LoginActivity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void phoneLoginWithSmsCodeOpensMainScreen() {
		String phone = "13911000001";
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView vercode = a.findViewById(R.id.btn_vercode);
		((TextView) a.findViewById(R.id.et_phone)).setText(phone);
		click(a, R.id.btn_vercode);
		// the request and the countdown run on threads of their own: wait for both
		idleUntil("code sent", () -> "验证码已发送，请查收短信".equals(ShadowToast.getTextOfLatestToast()) && !vercode.isEnabled());
		// While the countdown runs, the code button's label ends with 秒后再次获取.
		assertTrue(vercode.getText().toString().endsWith("秒后再次获取"));
		((TextView) a.findViewById(R.id.et_password)).setText(StubServers.smsCode(phone));
		// StubServers.smsCode gives the code the stub issued for this phone, so the typed code
		// matches.
		click(a, R.id.btn_login);
		Intent main = started(MainActivity.class);
		// A phone-registered member is named 跑友 plus the phone's last four digits, here 0001.
		SysConfig sc = app.getSysConfig();
		assertEquals(phone, sc.getPhone());
		assertEquals("跑友0001", sc.getName());
		// the reply's secret key stays out of the log
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("login request"))
			assertFalse(l.msg, l.msg.contains(sc.getAli_access_key()));
		// The intent captured from the login screen is replayed to build MainActivity, which opens
		// on the tab titled 今日锻炼.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertEquals("今日锻炼", text(m.getWindow().getDecorView(), R.id.tv_title));
		// 下次打开登录页时手机号已填好
		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(phone, text(b.getWindow().getDecorView(), R.id.et_phone));
	}

	@Test
	public void blankOrInvalidPhoneAndWrongCodeAreRejected() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView phone = a.findViewById(R.id.et_phone), code = a.findViewById(R.id.et_password);
		// An empty phone is refused in two ways: the code button shows a toast, while the login
		// button reports through the field hint.
		phone.setText("");
		click(a, R.id.btn_vercode);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		click(a, R.id.btn_login);
		assertEquals("请输入手机号", phone.getHint().toString());
		// Seven digits fail the format check; the login attempt with them also empties the field,
		// as the blank text asserted below shows.
		phone.setText("1391100");
		click(a, R.id.btn_vercode);
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		click(a, R.id.btn_login);
		assertEquals("请输入正确的手机号", phone.getHint().toString());
		assertEquals("", phone.getText().toString());
		// With a valid phone but no code, the code field's hint asks for one; a wrong code then
		// goes to the server and comes back as 验证码错误.
		phone.setText("13911000002");
		click(a, R.id.btn_login);
		assertEquals("请输入验证码", code.getHint().toString());
		code.setText("x");
		click(a, R.id.btn_login);
		// On the wrong-code path the test expects LoginActivity itself to be started again.
		started(LoginActivity.class);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qqWeixinWeiboLoginsCarryTypeNameAndSex() {
		// Key/value pairs, each set with the umeng. prefix. Gender is given as 女/男 for QQ and
		// Weibo and as 1 for Weixin.
		String[] props = { "qq.uid", "uid-qq", "qq.screen_name", "小红", "qq.profile_image_url", "http://h/q.png", "qq.gender", "女",
				"weixin.uid", "uid-wx", "weixin.nickname", "阿明", "weixin.headimgurl", "http://h/w.png", "weixin.sex", "1",
				"sina.uid", "uid-wb", "sina.name", "微博友", "sina.profile_image_url", "http://h/b.png", "sina.gender", "男" };
		for (int i = 0; i < props.length; i += 2)
			System.setProperty("umeng." + props[i], props[i + 1]);
		try {
			LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
			int[] buttons = { R.id.iv_qq, R.id.iv_weixin, R.id.iv_weibo };
			// Expected uid, name and sex for each platform: 女 becomes sex 2, while 男 and Weixin's
			// 1 become 1. loginType follows button order: QQ 1, Weixin 2, Weibo 3.
			String[][] want = { { "uid-qq", "小红", "2" }, { "uid-wx", "阿明", "1" }, { "uid-wb", "微博友", "1" } };
			for (int k = 0; k < 3; k++) {
				click(a, buttons[k]);
				started(MainActivity.class);
				SysConfig sc = app.getSysConfig();
				assertEquals(want[k][0], sc.getUid3());
				assertEquals(want[k][1], sc.getName());
				assertEquals(want[k][2], sc.getSex());
				assertEquals(k + 1, sc.getLoginType().intValue());
			}
			// 平台未授权：提示，不登录
			System.clearProperty("umeng.qq.uid");
			click(a, R.id.iv_qq);
			assertEquals("授权失败！", ShadowToast.getTextOfLatestToast());
			// A null next intent shows that no screen was opened after the refused authorization.
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			// System properties are process-wide, so they are cleared even when an assertion
			// fails, keeping these logins from reaching later tests.
			for (int i = 0; i < props.length; i += 2)
				System.clearProperty("umeng." + props[i]);
		}
	}

	@Test
	public void agreementOpensFromLoginAndDecliningClosesLogin() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(a, R.id.tv_protocol);
		ProtocalActivity p = Robolectric.buildActivity(ProtocalActivity.class, started(ProtocalActivity.class)).setup().get();
		assertEquals("用户使用协议", p.getTitle().toString());
		String url = shadowOf((WebView) p.findViewById(R.id.wv_content)).getLastLoadedUrl();
		assertEquals(StubServers.host() + "/pberServer/xieyi.html", url);
		// The URL the WebView loaded is fetched again directly from the stub server to check the
		// agreement text it serves.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("不同意本协议的用户不能使用本服务"));
		}
		// Negative comes first because only the positive button finishes the login screen. After
		// that, isFinishing would stay true and a later negative pass would fail.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			click(a, R.id.iv_protocol);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(d).getMessage().toString().contains("不同意此用户协议"));
			d.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, a.isFinishing());
		}
	}
}
