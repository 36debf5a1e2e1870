package com.bradanix;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradanix.xdsdk.ThirdParty;
import com.bradanix.xdsdk.XDHelper;

/**
 * The SDK's web page: for type "bugReport", the service center's report form for the player.
 * Closing it returns RESULT_OK to the caller.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		Uri.Builder url = Uri.parse(XDHelper.getThirdParty(this, ThirdParty.CONFIG_TXWYSDK_SERVICE_CENTER)).buildUpon();
		for (String key : new String[]{"type", "svrId", "nickname", "version"}) {
			url.appendQueryParameter(key, getIntent().getStringExtra(key));
		}
		webView.loadUrl(url.build().toString());
		setResult(RESULT_OK);
	}
}
