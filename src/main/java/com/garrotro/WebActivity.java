/*
 * Opens a page in an in-app WebView with JavaScript enabled. When an "order" extra is present it
 * loads the host's online payment page for that order and its "total"; otherwise it loads the URL
 * passed in "result".
 */
package com.garrotro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

/**
 * 网页：result 是要打开的网址（广告、二维码）；order/total 打开该订单的在线支付页
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webview.setWebViewClient(new WebViewClient());
		String order = getIntent().getStringExtra("order");
		// order takes priority over result, and the total extra is appended as given.
		if (order != null) {
			((TextView) findViewById(R.id.title)).setText("在线支付");
			webview.loadUrl(HttpConn.getHost() + "/pay/online?OrderNumber=" + order
					+ "&total=" + getIntent().getStringExtra("total"));
		} else {
			webview.loadUrl(getIntent().getStringExtra("result"));
		}
	}
}
