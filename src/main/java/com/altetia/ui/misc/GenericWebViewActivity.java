/*
 * Shows the page whose address arrives as the String extra EXTRA_WEBVIEW_URL in the web_credit
 * WebView of the credit layout, without a title bar, and loads it once in onCreate. Analytics
 * tracking starts in onStart and stops in onStop, so it covers the activity's visible lifetime.
 */
package com.altetia.ui.misc;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.R;
import com.altetia.util.Log;

/**
 * Shows the web page named by the String extra EXTRA_WEBVIEW_URL inside the tab.
 */
public class GenericWebViewActivity extends Activity {
	private static final String LOG_TAG = "VPHO:GenericWebViewActivity";

	private WebView mWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because the platform rejects a
		// window feature requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.credit);

		String url = getIntent().getStringExtra("EXTRA_WEBVIEW_URL");
		Log.d(LOG_TAG, "loading " + url);

		mWebView = (WebView) findViewById(R.id.web_credit);
		// Links open in this view, not in the browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
