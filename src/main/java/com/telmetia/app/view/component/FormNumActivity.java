/*
 * Numeric input form configured by Intent extras. onCreate reads the integer flag, whether blank
 * input is allowed, optional min and max bounds and an optional length limit, then sets the
 * keyboard type and initial text. onClickSave checks the trimmed text against those rules and
 * returns it unchanged as the data extra.
 */
package com.telmetia.app.view.component;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altario.app.util.Validator;
import com.telmetia.app.R;
import com.telmetia.app.view.BaseRunnerActivity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 数字填写：extras value、desc、min_value/max_value、min_desc/max_desc、key_is_int、key_null_able、max_len；保存返回 data
 */
public class FormNumActivity extends BaseRunnerActivity {

	@ViewInject(id = R.id.et_value)
	private EditText et_value;
	@ViewInject(id = R.id.tv_desc)
	private TextView tv_desc;
	@ViewInject(id = R.id.btn_save, click = "onClickSave")
	private Button btn_save;

	private boolean mIsInt, mNullAble;
	private Number mMin, mMax;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_num);
		setTitle("填写");
		Intent it = getIntent();
		mIsInt = it.getBooleanExtra("key_is_int", false);
		// Blank input is accepted unless the caller passes key_null_able as false.
		mNullAble = it.getBooleanExtra("key_null_able", true);
		// The bounds must be sent as Serializable Number extras, such as Integer or Double. An
		// absent extra leaves its bound null, and that bound is not checked.
		mMin = (Number) it.getSerializableExtra("min_value");
		mMax = (Number) it.getSerializableExtra("max_value");
		// A max_len of 0 or less leaves the input length unlimited.
		int maxLen = it.getIntExtra("max_len", 0);
		if (maxLen > 0) {
			et_value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		}
		// The decimal flag is added only in non-integer mode. Neither mode sets the signed flag,
		// so the keyboard offers no minus sign.
		et_value.setInputType(mIsInt ? InputType.TYPE_CLASS_NUMBER
				: InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et_value.setText(it.getCharSequenceExtra("value"));
		tv_desc.setText(it.getStringExtra("desc"));
	}

	public void onClickSave(View v) {
		String s = et_value.getText().toString().trim();
		if (Validator.isBlank(s)) {
			if (!mNullAble) {
				showToast("内容不能为空");
				return;
			}
		} else {
			double d;
			try {
				// Integer mode uses parseInt, so 3.5 or a value beyond int range is rejected.
				// Either way the result widens to double for the bound checks.
				d = mIsInt ? Integer.parseInt(s) : Double.parseDouble(s);
			} catch (NumberFormatException e) {
				showToast(mIsInt ? "请输入整数" : "请输入数字");
				return;
			}
			// Bounds are inclusive. With min 1 and max 10, both 1 and 10 pass, while 0 shows
			// min_desc and 11 shows max_desc.
			if (mMin != null && d < mMin.doubleValue()) {
				showToast(getIntent().getStringExtra("min_desc"));
				return;
			}
			if (mMax != null && d > mMax.doubleValue()) {
				showToast(getIntent().getStringExtra("max_desc"));
				return;
			}
		}
		Intent i = new Intent();
		// The trimmed text is returned, not the parsed number, and it may be empty when blank
		// input is allowed.
		i.putExtra("data", s);
		setResult(RESULT_OK, i);
		finish();
	}
}
