/*
 * Shows an ad link inside the app in a WebView, taking the URL from the intent's linkUrl extra.
 * When the user backs out, it starts the class held in the static toActivity, if one is set, and
 * then finishes.
 */
package com.obrobex.videoView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 在应用内打开广告链接, 离开时进入应用的下一个页面
 */
public class AdWebView extends Activity {
	public static Activity mActivity;
	/**
	 * Static, so it has to be set before this activity is opened; when it is null, back only
	 * finishes.
	 */
	public static Class<?> toActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("linkUrl"));
	}

	@Override
	public void onBackPressed() {
		if (toActivity != null) {
			startActivity(new Intent(this, toActivity));
		}
		finish();
	}
}
