/*
 * Shows a web page whose title and URL both come from the launching Intent.
 */
package com.telmetia.app.view;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmetia.app.R;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 网页（用户使用协议）：extras title、url
 */
public class ProtocalActivity extends BaseRunnerActivity {

	@ViewInject(id = R.id.wv_content)
	private WebView wv_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocal);
		setTitle(getIntent().getStringExtra("title"));
		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// handing it to an external browser.
		wv_content.setWebViewClient(new WebViewClient());
		wv_content.loadUrl(getIntent().getStringExtra("url"));
	}
}
