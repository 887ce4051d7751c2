package com.calravio.pickit;

import android.os.Bundle;
import android.webkit.WebView;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * Shows the address given in the "url" extra in a WebView filling the screen.
 */
public class WebViewActivity extends PickitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in code with no layout; the only input is the "url" extra.
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
