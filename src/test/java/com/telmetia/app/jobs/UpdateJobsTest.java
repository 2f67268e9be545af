/*
 * Runs three update scenarios, each steered by system properties set before MainActivity starts:
 * version code, release notes, mandatory flag, APK name and, in one case, the host. The first
 * accepts an update found at start and checks the download and install intent. The second takes a
 * mandatory update through a failed download and then an unreachable server. The third checks for
 * updates from the Settings version row. acceptPrompt finds and accepts the "升级提示" dialog;
 * clearSettings removes the version, notes, mandatory and APK properties after each test.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.telmetia.app.AppTest;
import com.telmetia.app.IConst;
import com.telmetia.app.R;
import com.telmetia.app.entity.Version4j;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.component.AppUpdateAcitvity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Update check at start and in Settings, and the update download screen. */
public class UpdateJobsTest extends AppTest {

	@After
	public void clearSettings() {
		for (String k : new String[] { "pber.versionCode", "pber.releaseNotes", "pber.mandatory", "pber.apk" })
			System.clearProperty(k);
	}

	/** Waits for the upgrade prompt and answers yes. */
	private void acceptPrompt(String notes) {
		// The one-element array lets the polling lambda hand out the dialog it found. The
		// assignment inside return is always non-null, so the lambda reports true once a showing
		// AlertDialog has exactly that title.
		AlertDialog[] got = new AlertDialog[1];
		idleUntil("upgrade prompt", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && "升级提示".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
					return (got[0] = (AlertDialog) d) != null;
			return false;
		});
		AlertDialog d = got[0];
		assertTrue(shadowOf(d).getMessage().toString().contains(notes));
		// Idling after the click lets the app start the download screen and finish MainActivity
		// before the caller checks them.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateFoundAtStartIsDownloadedAndInstalled() throws Exception {
		login("13911000021");
		System.setProperty("pber.versionCode", "2");
		System.setProperty("pber.releaseNotes", "新版说明");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		acceptPrompt("新版说明");
		Intent i = started(AppUpdateAcitvity.class);
		assertEquals("升级中", i.getStringExtra("title"));
		assertTrue(m.isFinishing());
		AppUpdateAcitvity u = Robolectric.buildActivity(AppUpdateAcitvity.class, i).setup().get();
		View root = u.getWindow().getDecorView();
		assertTrue(text(root, R.id.tv_notes).contains("新版说明"));
		// The download runs asynchronously. When it is done, the progress is 100 and the file is
		// named from the version code, e.g. pber_2.apk. Its bytes must equal the stub's download
		// file, and an ACTION_VIEW intent with the APK MIME type is started to install it.
		idleUntil("downloaded", () -> "下载完成".equals(text(root, R.id.tv_msg)));
		assertEquals(100, ((ProgressBar) u.findViewById(R.id.pb_download)).getProgress());
		File apk = new File(IConst.PATH_ROOT, "pber_2.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/download/pber.apk")), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void mandatoryUpdateFailedDownloadAndUnreachableServer() throws Exception {
		login("13911000022");
		System.setProperty("pber.versionCode", "2");
		// With mandatory set to "1", no prompt is accepted: AppUpdateAcitvity is started directly
		// with "强制升级！". The APK name no-such.apk makes the download end in "HTTP 404".
		System.setProperty("pber.mandatory", "1");
		System.setProperty("pber.apk", "no-such.apk");
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent i = started(AppUpdateAcitvity.class);
		assertEquals("强制升级！", i.getStringExtra("title"));
		View root = Robolectric.buildActivity(AppUpdateAcitvity.class, i).setup().get().getWindow().getDecorView();
		idleUntil("download failed", () -> "下载失败！HTTP 404".equals(text(root, R.id.tv_msg)));
		System.setProperty("pber.host", "http://127.0.0.1:1");
		Robolectric.buildActivity(MainActivity.class).setup();
		idleUntil("error toast", () -> ShadowToast.showedToast("数据解析失败！"));
	}

	@Test
	public void settingsVersionRowChecksForUpdate() {
		login("13911000023");
		// indexTab 3 opens the tab holding ll_version. With no version property set, the row reads
		// "暂无新版本". After versionCode 3 is set, the next click finds an update whose prompt
		// contains "修复已知问题", although releaseNotes is not set in this test, and the update
		// screen's bean carries version code 3.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("indexTab", 3))
				.setup().get();
		View root = m.getWindow().getDecorView();
		m.findViewById(R.id.ll_version).performClick();
		idleUntil("no new version", () -> "暂无新版本".equals(text(root, R.id.tv_version)));
		System.setProperty("pber.versionCode", "3");
		m.findViewById(R.id.ll_version).performClick();
		idleUntil("new version", () -> "发现新版本".equals(text(root, R.id.tv_version)));
		acceptPrompt("修复已知问题");
		Intent i = started(AppUpdateAcitvity.class);
		assertEquals(3, ((Version4j.Versioninfo) i.getSerializableExtra("bean")).versionCode.intValue());
		assertTrue(m.isFinishing());
	}
}
