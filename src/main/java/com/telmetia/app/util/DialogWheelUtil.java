/*
 * Shows wheel pickers from a date selector library. The date-time picker writes its choice
 * straight into a TextView, while the address picker passes the result to the caller's listener.
 */
package com.telmetia.app.util;

import android.content.Context;
import android.widget.TextView;

import com.summerxia.dateselector.widget.DateTimeSelectorDialogBuilder;
import com.summerxia.dateselector.widget.LocationSelectorDialogBuilder;

public class DialogWheelUtil {
	//时间选择器
	public static void showDateTimeDlg(Context ctx,final TextView target) {
		DateTimeSelectorDialogBuilder dialogBuilder= DateTimeSelectorDialogBuilder.getInstance(ctx);
		dialogBuilder.setOnSaveListener(new DateTimeSelectorDialogBuilder.OnSaveListener() {
			@Override
			public void onSaveSelectedDate(String selectedDate) {
				// The selected string is written exactly as the library gives it, without
				// reformatting.
				target.setText(selectedDate);
			}
		});
		dialogBuilder.show();
	}

	//地址选择器
	public static void showAddrDlg(Context ctx, LocationSelectorDialogBuilder.OnSaveLocationLister listener) {
		LocationSelectorDialogBuilder dialogBuilder= LocationSelectorDialogBuilder.getInstance(ctx);
		dialogBuilder.setOnSaveLocationLister(listener);
		dialogBuilder.show();
	}
}
