/*
 * Province and city picker form. onCreate preloads a "province city" value when it splits into
 * exactly two parts. onClickAddr replaces the pair from the wheel dialog. onClickSave requires
 * both parts, stores them in preferences under province and city, and returns them joined by one
 * space as the data extra.
 */
package com.telmetia.app.view.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altario.app.util.PrefManager;
import com.altario.app.util.Validator;
import com.summerxia.dateselector.widget.LocationSelectorDialogBuilder;
import com.telmetia.app.R;
import com.telmetia.app.util.DialogWheelUtil;
import com.telmetia.app.view.BaseRunnerActivity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 地址填写：extras value（"省 市"）、desc；选择省市，保存到 PrefManager 的 province/city，返回 data
 */
public class FormAddrEditTextActivity extends BaseRunnerActivity {

	@ViewInject(id = R.id.tv_addr, click = "onClickAddr")
	private TextView tv_addr;
	@ViewInject(id = R.id.tv_desc)
	private TextView tv_desc;
	@ViewInject(id = R.id.btn_save, click = "onClickSave")
	private Button btn_save;

	private String mProvince, mCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_addr);
		setTitle("所在地区");
		String value = getIntent().getStringExtra("value");
		if (value != null) {
			// The value is split on single spaces only. A one-word value, or one with extra inner
			// spaces, gives a different count and leaves the picker empty.
			String[] a = value.trim().split(" ");
			// A first part equal to the literal text null, which concatenating a null province
			// would produce, is treated as no saved address.
			if (a.length == 2 && !"null".equals(a[0])) {
				mProvince = a[0];
				mCity = a[1];
				tv_addr.setText(mProvince + " " + mCity);
			}
		}
		tv_desc.setText(getIntent().getStringExtra("desc"));
	}

	public void onClickAddr(View v) {
		DialogWheelUtil.showAddrDlg(ctx, new LocationSelectorDialogBuilder.OnSaveLocationLister() {
			@Override
			public void onSaveLocation(String province, String city) {
				mProvince = province;
				mCity = city;
				tv_addr.setText(province + " " + city);
			}
		});
	}

	public void onClickSave(View v) {
		// Saving is refused until both parts are set, whether they came from the preloaded value
		// or from the dialog.
		if (Validator.isBlank(mProvince) || Validator.isBlank(mCity)) {
			showToast("请选择省份和城市");
			return;
		}
		PrefManager.saveString(ctx, "province", mProvince);
		PrefManager.saveString(ctx, "city", mCity);
		Intent i = new Intent();
		// The result uses the same space-joined form that onCreate parses, so it can be passed
		// back in as value.
		i.putExtra("data", mProvince + " " + mCity);
		setResult(RESULT_OK, i);
		finish();
	}
}
