/*
 * Exercises small utility helpers under Robolectric: a posted notification, the date-time and
 * province/city picker dialogs, the barcode read back from the stored config, and a plain adder.
 * The picker test drives each dialog by locating its widgets inside the dialog's decor view with
 * the recursive find helper. It then presses the positive button and idles the main looper so
 * posted results land before the target is read.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mirotia.CalService;
import com.telmetia.app.AppTest;
import com.telmetia.app.R;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.util.DialogWheelUtil;
import com.telmetia.app.util.NoticeUtil;
import com.telmetia.app.util.PrefRun;
import com.telmetia.app.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Small public helpers. */
public class HelperJobsTest extends AppTest {

	@Test
	public void noticeShowsItsTitleAndText() {
		NoticeUtil.notifyMe(app, "比赛提醒", "十分钟后开始", MainActivity.class);
		// The shadow NotificationManager returns what was posted under id 123, and the title and
		// text are read back from the notification extras.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
		assertEquals("比赛提醒", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("十分钟后开始", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void pickersFillTheirTargets() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TextView t = new TextView(a);
		DialogWheelUtil.showDateTimeDlg(a, t);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months are zero-based, so month index 4 appears as 05 in the expected text;
		// the first DatePicker found in the dialog is the one used.
		find(d.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2025, 4, 6);
		TimePicker tp = find(d.getWindow().getDecorView(), TimePicker.class).get(0);
		tp.setHour(7);
		tp.setMinute(5);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's result is posted to the main looper, and idling runs it before the TextView
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2025-05-06 07:05", t.getText().toString());

		String[] got = new String[2];
		DialogWheelUtil.showAddrDlg(a, (p, c) -> {
			got[0] = p;
			got[1] = c;
		});
		d = ShadowAlertDialog.getLatestAlertDialog();
		List<NumberPicker> wheels = find(d.getWindow().getDecorView(), NumberPicker.class);
		// Only the province wheel moves to index 2, so the city wheel stays on its first entry;
		// the callback should therefore get provinces[2] and city_2[0].
		wheels.get(0).setValue(2);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getResources().getStringArray(R.array.provinces)[2], got[0]);
		assertEquals(a.getResources().getStringArray(R.array.city_2)[0], got[1]);
	}

	/**
	 * Depth-first walk that collects every view of type c under v, in child order. A matching view
	 * is added without searching its own children.
	 */
	private static <T extends View> List<T> find(View v, Class<T> c) {
		List<T> l = new ArrayList<T>();
		if (c.isInstance(v))
			l.add(c.cast(v));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(find(((ViewGroup) v).getChildAt(i), c));
		return l;
	}

	@Test
	public void barcodeComesFromTheStoredConfig() {
		SysConfig sc = new SysConfig();
		sc.setBarcode("PB-B1");
		// The barcode is saved through the app's config store and then read by PrefRun from a
		// fresh Activity context, so both must reach the same stored config.
		app.saveSysConfig(sc);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("PB-B1", PrefRun.getBarcode(a));
	}

	@Test
	public void calServiceAdds() {
		assertEquals(5, new CalService().add(2, 3));
		// int addition wraps around: Integer.MAX_VALUE + 1 overflows to Integer.MIN_VALUE, and the
		// test expects that result rather than an exception.
		assertEquals(Integer.MIN_VALUE, new CalService().add(Integer.MAX_VALUE, 1));
	}
}
