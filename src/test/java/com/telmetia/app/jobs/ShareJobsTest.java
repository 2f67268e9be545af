/*
 * Checks sharing end to end from the main screen and both detail screens. A click or menu item
 * writes the screenshot 1_share.png, uploads it to the picture store and then opens the share
 * window, which the test sees through a success toast and a UMSocialService log line. assertShared
 * parses that line and fetches both the image and the share page over HTTP to compare them with
 * the saved file. Each test then forces a failure and expects the upload failure toast: a
 * directory in place of the screenshot file, or a picture store path under a regular file.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.sport.CompetitionDetailActivity;
import com.telmetia.app.view.sport.SportDetailActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing: screenshot, upload through the OSS stand-in, share window; from the main screen and the detail screens. */
public class ShareJobsTest extends AppTest {

	/** Waits for the share window and checks that the image it links to is the screenshot, served by the server. */
	private void assertShared(int before) throws Exception {
		// before is the log count taken ahead of the click, so only a line written by this share
		// ends the wait.
		idleUntil("share window", () -> ShadowToast.showedToast("分享成功") && ShadowLog.getLogsForTag("UMSocialService").size() > before);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UMSocialService");
		String msg = logs.get(logs.size() - 1).msg;
		// Extracts the token after image= and the trailing url= value. If either is missing,
		// replaceAll returns the whole message and the checks below fail.
		String img = msg.replaceAll(".* image=(\\S+) .*", "$1"), page = msg.replaceAll(".* url=(\\S+)$", "$1");
		String name = img.substring(img.lastIndexOf('/') + 1);
		// The uploaded name must start with the logged-in runner's id and an underscore.
		assertTrue(msg, msg.contains("title=跑伴儿活动") && name.startsWith(app.getLoginConfig().getId() + "_"));
		assertTrue(page, page.equals(System.getProperty("pber.host") + "/pberServer/share.jsp?imageUrl=" + name));
		byte[] shot = java.nio.file.Files.readAllBytes(new File(com.telmetia.app.IConst.PATH_ROOT, "1_share.png").toPath());
		// The image served at the logged URL must match the saved screenshot byte for byte.
		assertArrayEquals(shot, get(img));
		assertTrue(new String(get(page), "UTF-8").contains(name));
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void shareFromMainScreen() throws Exception {
		login("13930000001");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.tv_right).performClick();
		// No share log line exists yet in this test, so the count starts at 0.
		assertShared(0);
		// the screenshot cannot be saved: the wait ends and the screen says so
		File shot = new File(com.telmetia.app.IConst.PATH_ROOT, "1_share.png");
		shot.delete();
		// A directory now stands at the screenshot path, so writing the image there fails.
		shot.mkdirs();
		try {
			// Clearing the toasts keeps the first share's toasts from satisfying the wait.
			ShadowToast.reset();
			a.findViewById(R.id.tv_right).performClick();
			idleUntil("save failure", () -> ShadowToast.showedToast("图片上传失败！"));
			assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		} finally {
			// Removes the empty directory so later writes of the screenshot can succeed.
			shot.delete();
		}
	}

	@Test
	public void shareFromDetailScreensAndFailedUpload() throws Exception {
		login("13930000002");
		LoginConfig lc = app.getLoginConfig();
		// Starts one hour ahead, so the activity is created as a future one.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
		assertTrue(SportManger.createSport(lc.id, lc.pwd, "慢跑30分钟", start).isSuccess());
		ParamSport p = new ParamSport();
		p.memberId = lc.id;
		Sport s = SportManger.getInstance().listSportMy(p).list.get(0);
		for (Class<? extends Activity> c : List.of(SportDetailActivity.class, CompetitionDetailActivity.class)) {
			Activity a = Robolectric.buildActivity(c, new Intent().putExtra("bean", s)).setup().get();
			// The count is taken per screen, so each pass waits for its own new log line.
			int before = ShadowLog.getLogsForTag("UMSocialService").size();
			ShadowToast.reset();
			shadowOf(a).clickMenuItem(R.id.action_share);
			assertShared(before);
		}
		// the picture store cannot be written: the screen says so
		File blocker = File.createTempFile("oss", ".file");
		// The store directory would sit under a regular file, so it cannot be created and the
		// upload fails.
		System.setProperty("oss.dir", new File(blocker, "x").getPath());
		try {
			Activity a = Robolectric.buildActivity(SportDetailActivity.class, new Intent().putExtra("bean", s)).setup().get();
			shadowOf(a).clickMenuItem(R.id.action_share);
			idleUntil("upload failure", () -> ShadowToast.showedToast("图片上传失败！"));
		} finally {
			// Cleared in finally so other tests use the default store even if the wait times out.
			System.clearProperty("oss.dir");
			blocker.delete();
		}
	}
}
