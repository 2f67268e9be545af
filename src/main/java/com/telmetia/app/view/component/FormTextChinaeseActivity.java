/*
 * Nickname form that returns the trimmed text as the data extra. It rejects blank input and, when
 * max_len is positive, text longer than that many characters.
 */
package com.telmetia.app.view.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.altario.app.util.Validator;
import com.telmetia.app.R;
import com.telmetia.app.view.BaseRunnerActivity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 文本填写（昵称）：extras value、max_len；保存返回 data
 */
public class FormTextChinaeseActivity extends BaseRunnerActivity {

	@ViewInject(id = R.id.et_value)
	private EditText et_value;
	@ViewInject(id = R.id.btn_save, click = "onClickSave")
	private Button btn_save;

	private int mMaxLen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_text);
		setTitle("昵称");
		// No input filter is set from max_len, so overlong text can be typed and is refused only
		// at save time.
		mMaxLen = getIntent().getIntExtra("max_len", 0);
		et_value.setText(getIntent().getCharSequenceExtra("value"));
	}

	public void onClickSave(View v) {
		String s = et_value.getText().toString().trim();
		if (Validator.isBlank(s)) {
			showToast("内容不能为空");
		} else if (mMaxLen > 0 && s.length() > mMaxLen) {
			showToast("不能超过" + mMaxLen + "个字");
		} else {
			Intent i = new Intent();
			i.putExtra("data", s);
			setResult(RESULT_OK, i);
			finish();
		}
	}
}
