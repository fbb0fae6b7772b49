package com.vellerix.mer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellerix.mer.R;

/**
 * Shows the page whose URL comes in extra "A" (LoginActivity.INTENT_AUTO_LOGIN), inside the app.
 */
public final class ActWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web_view);
		WebView wv = (WebView) findViewById(R.id.awv_wv);
		wv.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra(LoginActivity.INTENT_AUTO_LOGIN);
		if (url != null) {
			wv.loadUrl(url);
		}
	}
}
