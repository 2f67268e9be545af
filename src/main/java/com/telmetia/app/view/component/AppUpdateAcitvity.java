/*
 * Downloads a new app version and hands the file to the system installer. onCreate reads the
 * Versioninfo extra, shows its name and notes, and starts download at once. download streams the
 * package into IConst.PATH_ROOT on a background thread and posts progress to the UI thread. Once
 * the stream ends, install runs on the UI thread. A failure anywhere in the transfer ends in a
 * message on tv_msg.
 */
package com.telmetia.app.view.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altario.app.util.LogMe;
import com.telmetia.app.IConst;
import com.telmetia.app.R;
import com.telmetia.app.entity.Version4j;
import com.telmetia.app.view.BaseRunnerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 版本升级：extras bean（Version4j.Versioninfo）、title；下载安装包到 PATH_ROOT 后交给安装程序
 */
public class AppUpdateAcitvity extends BaseRunnerActivity {

	@ViewInject(id = R.id.tv_notes)
	private TextView tv_notes;
	@ViewInject(id = R.id.pb_download)
	private ProgressBar pb_download;
	@ViewInject(id = R.id.tv_msg)
	private TextView tv_msg;

	private Version4j.Versioninfo mBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);
		setTitle(getIntent().getStringExtra("title"));
		mBean = (Version4j.Versioninfo) getIntent().getSerializableExtra("bean");
		tv_notes.setText("新版本 " + mBean.versionName + "\n" + mBean.releaseNotes);
		download();
	}

	private void download() {
		tv_msg.setText("正在下载...");
		new Thread() {
			@Override
			public void run() {
				try {
					// Connect and read timeouts of 10 and 20 seconds limit how long a stalled
					// server can hold the thread.
					HttpURLConnection conn = (HttpURLConnection) new URL(mBean.downloadurl).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					// Any status other than 200 is turned into an exception so it takes the same
					// failure path as an I/O error.
					if (conn.getResponseCode() != 200) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					// getContentLength returns -1 when the server omits the length. Progress then
					// stays at 0 until the final jump to 100.
					final int total = conn.getContentLength();
					File dir = new File(IConst.PATH_ROOT);
					dir.mkdirs();
					// The file name comes from versionCode, so downloading the same version again
					// overwrites the earlier file.
					final File f = new File(dir, "pber_" + mBean.versionCode + ".apk");
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(f);
					byte[] buf = new byte[8192];
					int n, done = 0, last = -1;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						// The long multiply avoids int overflow on large files. For example,
						// 5,000,000 of 20,000,000 bytes gives 25.
						final int p = total > 0 ? (int) (done * 100L / total) : 0;
						// Only a changed percentage is posted, so the UI thread gets one update
						// per percent step rather than one per 8 KB chunk.
						if (p == last) {
							continue;
						}
						last = p;
						runOnUiThread(new Runnable() {
							public void run() {
								pb_download.setProgress(p);
							}
						});
					}
					out.close();
					in.close();
					runOnUiThread(new Runnable() {
						public void run() {
							pb_download.setProgress(100);
							tv_msg.setText("下载完成");
							// install runs inside this UI-thread Runnable because its failure path
							// writes to tv_msg.
							install(f);
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							tv_msg.setText("下载失败！" + e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	private void install(File f) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The file is passed as a file URI with the package-archive MIME type.
		// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
		i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// If no activity can handle the intent, startActivity throws, and the error text
			// replaces the download-complete message.
			startActivity(i);
		} catch (Exception e) {
			LogMe.e(e.getMessage());
			tv_msg.setText("无法打开安装程序！");
		}
	}
}
