/*
 * Walks the profile form through every field and checks each edit on the server through
 * loadUserCenterInfo. It then reopens the form to confirm the values persist locally. It also
 * checks the treadmill screen's connection label and the screens it opens. Each field opens its
 * editor for a result: open builds that editor from the pending intent and can save a value, and
 * back hands the editor's result to the form. The id field is set at the start of the first test
 * and read by uc(), which the idleUntil polls call.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.UserCenter4j;
import com.telmetia.app.manager.MemberManger;
import com.telmetia.app.view.FormUserInfoActivity;
import com.telmetia.app.view.component.FormAddrEditTextActivity;
import com.telmetia.app.view.component.FormNumActivity;
import com.telmetia.app.view.component.FormTextChinaeseActivity;
import com.telmetia.app.view.searchDevice.ConnectWifiActivity;
import com.telmetia.app.view.settings.HeadGridActivity;
import com.telmetia.app.view.settings.TreadmillActivity;
import com.telmetia.app.view.sport.CaptureActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Profile editing, my treadmill. */
public class ProfileJobsTest extends AppTest {
	/**
	 * Member id of the logged-in user; uc() reads it, so it has to be set before any uc() call.
	 */
	private String id;

	@Test
	public void profileEditsReachTheServerAndStay() throws Exception {
		id = login("13940000041").getMemberId();
		FormUserInfoActivity f = Robolectric.buildActivity(FormUserInfoActivity.class).setup().get();
		// A fresh login has no profile details yet, so the form opens with a prompt toast.
		assertEquals("请完善您的个人资料!", ShadowToast.getTextOfLatestToast());
		Activity a = open(f, R.id.tv_nickname, FormTextChinaeseActivity.class, "飞毛腿");
		back(f, a);
		idleUntil("name", () -> "飞毛腿".equals(uc().name));
		// 300 exceeds the 240 cm limit, so the editor shows a toast and stays open; the valid 175
		// is then typed into the same editor.
		a = open(f, R.id.tv_height, FormNumActivity.class, "300");
		assertEquals("身高不能高于240cm", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		((TextView) a.findViewById(R.id.et_value)).setText("175");
		a.findViewById(R.id.btn_save).performClick();
		back(f, a);
		idleUntil("height", () -> "175".equals(uc().height));
		back(f, open(f, R.id.tv_weight, FormNumActivity.class, "65"));
		idleUntil("weight", () -> "65".equals(uc().weight));
		back(f, open(f, R.id.tv_age, FormNumActivity.class, "30"));
		idleUntil("age", () -> "30".equals(uc().age));
		f.findViewById(R.id.tv_sex).performClick();
		// Item 1 of the sex dialog is stored as "2" and later shown as 女.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idleUntil("sex", () -> "2".equals(uc().sex));
		// 地区：在省市选择框中确定
		a = open(f, R.id.tv_addr, FormAddrEditTextActivity.class, null);
		a.findViewById(R.id.tv_addr).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity addr = a;
		// The test waits until the picker's choice reaches the editor's address field before
		// saving. The confirmed defaults are the first province and that province's first city,
		// which the assertions below expect.
		idleUntil("place picked", () -> text(addr.getWindow().getDecorView(), R.id.tv_addr).length() > 1);
		a.findViewById(R.id.btn_save).performClick();
		back(f, a);
		String p = app.getResources().getStringArray(R.array.provinces)[0], c = app.getResources().getStringArray(R.array.city_0)[0];
		assertEquals(p + " " + c, text(f.getWindow().getDecorView(), R.id.tv_addr));
		idleUntil("address", () -> p.equals(uc().province) && c.equals(uc().city));
		// 头像：从头像表中选，再拍照上传
		f.findViewById(R.id.iv_head).performClick();
		ShadowActivity.IntentForResult r = shadowOf(f).getNextStartedActivityForResult();
		assertEquals(HeadGridActivity.class.getName(), r.intent.getComponent().getClassName());
		a = Robolectric.buildActivity(HeadGridActivity.class, r.intent).setup().get();
		GridView g = a.findViewById(R.id.gridView);
		// Grid position 6 gives head_female_2, and the grid's result is handed to the form through
		// receiveResult.
		g.performItemClick(null, 6, 6);
		shadowOf(f).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idleUntil("grid head", () -> String.valueOf(uc().picpath).endsWith("/images/head/head_female_2.png"));
		// Delivers result code 101 with an 8×8 bitmap under data. The form uploads it, the server
		// stores it under pber/head/, and it can be fetched from that path, as the 200 check
		// shows.
		shadowOf(f).callOnActivityResult(101, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		idleUntil("photo head", () -> String.valueOf(uc().picpath).startsWith("pber/head/"));
		assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
		HttpURLConnection h = (HttpURLConnection) new URL(StubServers.host() + "/" + uc().picpath).openConnection();
		assertEquals(200, h.getResponseCode());
		// 再次打开：资料已保存在本机
		assertTrue(app.getSysConfig().isInfoReay());
		// The form is reopened after the edits; sex 2 is displayed as 女.
		View v = Robolectric.buildActivity(FormUserInfoActivity.class).setup().get().getWindow().getDecorView();
		assertEquals("飞毛腿|175|65|30|女", text(v, R.id.tv_nickname) + "|" + text(v, R.id.tv_height) + "|" + text(v, R.id.tv_weight) + "|"
				+ text(v, R.id.tv_age) + "|" + text(v, R.id.tv_sex));
	}

	@Test
	public void myTreadmillShowsItsStateAndOpensWifiAndScan() throws Exception {
		login("13940000042");
		TreadmillActivity t = Robolectric.buildActivity(TreadmillActivity.class).setup().get();
		assertEquals("我的跑步机", t.getTitle().toString());
		assertEquals("未连接", text(t.getWindow().getDecorView(), R.id.tv_wifi));
		t.findViewById(R.id.ll_top).performClick();
		assertEquals(ConnectWifiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		t.findViewById(R.id.btn_capture).performClick();
		assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A new TreadmillActivity is built after the flag changes, and it should read 已连接.
		app.setPberOnLine(true);
		t = Robolectric.buildActivity(TreadmillActivity.class).setup().get();
		assertEquals("已连接", text(t.getWindow().getDecorView(), R.id.tv_wifi));
	}

	private UserCenter4j uc() {
		return MemberManger.getInstance().loadUserCenterInfo(id);
	}

	/** 点资料项，打开其填写界面；value 不为 null 时填入并保存 */
	private static Activity open(Activity f, int item, Class<? extends Activity> cls, String value) {
		f.findViewById(item).performClick();
		// Peeking leaves the intent queued so that back can take it with
		// getNextStartedActivityForResult; each open is therefore followed by its back before the
		// next field is opened.
		Intent i = shadowOf(f).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, i).setup().get();
		if (value != null) {
			((TextView) a.findViewById(R.id.et_value)).setText(value);
			a.findViewById(R.id.btn_save).performClick();
		}
		return a;
	}

	/** 把填写界面的结果交回资料界面 */
	private static void back(Activity f, Activity a) {
		// The editor must have finished, meaning its save was accepted, before its result code and
		// intent are passed to the form.
		assertTrue(a.isFinishing());
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}
}
