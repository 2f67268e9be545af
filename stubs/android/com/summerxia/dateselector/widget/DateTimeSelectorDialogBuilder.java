// Stand-in for the summerxia date selector library: a dialog that picks a date and a time and hands
// "yyyy-MM-dd HH:mm" to the listener.
package com.summerxia.dateselector.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Locale;

public class DateTimeSelectorDialogBuilder {
	public interface OnSaveListener {
		void onSaveSelectedDate(String selectedDate);
	}

	private final Context ctx;
	private OnSaveListener listener;

	private DateTimeSelectorDialogBuilder(Context ctx) {
		this.ctx = ctx;
	}

	public static DateTimeSelectorDialogBuilder getInstance(Context ctx) {
		return new DateTimeSelectorDialogBuilder(ctx);
	}

	public void setOnSaveListener(OnSaveListener l) {
		listener = l;
	}

	public AlertDialog show() {
		LinearLayout box = new LinearLayout(ctx);
		box.setOrientation(LinearLayout.VERTICAL);
		final DatePicker date = new DatePicker(ctx);
		final TimePicker time = new TimePicker(ctx);
		time.setIs24HourView(true);
		box.addView(date);
		box.addView(time);
		return new AlertDialog.Builder(ctx).setTitle("选择时间").setView(box)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (listener != null)
							listener.onSaveSelectedDate(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", date.getYear(),
									date.getMonth() + 1, date.getDayOfMonth(), time.getHour(), time.getMinute()));
					}
				}).setNegativeButton("取消", null).show();
	}
}
