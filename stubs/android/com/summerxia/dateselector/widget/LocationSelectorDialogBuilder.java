// Stand-in for the summerxia date selector library's location picker: a dialog with two wheels, a province
// and one of its cities, read from the string-arrays "provinces" and "city_<province index>" of the app.
package com.summerxia.dateselector.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class LocationSelectorDialogBuilder {
	public interface OnSaveLocationLister {
		void onSaveLocation(String province, String city);
	}

	private final Context ctx;
	private OnSaveLocationLister listener;

	private LocationSelectorDialogBuilder(Context ctx) {
		this.ctx = ctx;
	}

	public static LocationSelectorDialogBuilder getInstance(Context ctx) {
		return new LocationSelectorDialogBuilder(ctx);
	}

	public void setOnSaveLocationLister(OnSaveLocationLister l) {
		listener = l;
	}

	private String[] array(String name) {
		return ctx.getResources().getStringArray(ctx.getResources().getIdentifier(name, "array", ctx.getPackageName()));
	}

	private void fill(NumberPicker p, String[] values) {
		p.setDisplayedValues(null);
		p.setMinValue(0);
		p.setMaxValue(values.length - 1);
		p.setDisplayedValues(values);
		p.setValue(0);
	}

	public AlertDialog show() {
		final String[] provinces = array("provinces");
		final NumberPicker province = new NumberPicker(ctx);
		final NumberPicker city = new NumberPicker(ctx);
		fill(province, provinces);
		fill(city, array("city_0"));
		province.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker p, int oldVal, int newVal) {
				fill(city, array("city_" + newVal));
			}
		});
		LinearLayout box = new LinearLayout(ctx);
		box.addView(province, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		box.addView(city, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return new AlertDialog.Builder(ctx).setTitle("选择地区").setView(box)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						String[] cities = array("city_" + province.getValue());
						if (listener != null)
							listener.onSaveLocation(provinces[province.getValue()], cities[Math.min(city.getValue(), cities.length - 1)]);
					}
				}).setNegativeButton("取消", null).show();
	}
}
