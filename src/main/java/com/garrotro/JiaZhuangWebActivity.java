/*
 * Shows one fixed web page in a WebView with JavaScript and DOM storage on and the cache off, and
 * keeps every link the user follows inside that same view. The back key first steps back through
 * the WebView's history and only then falls through to the activity's default handling.
 */
package com.garrotro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class JiaZhuangWebActivity extends Activity {
	private WebView webview;
	/**
	 * Page loaded on create; if this were null, onCreate would show a toast and load the fallback
	 * page instead.
	 */
	private String weburl = "http://www.mall.example/main/htmlpage/494648c3-8dd8-4f94-92c0-89860bf8c8f4.htm";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiazhuang_web);

		webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new webViewClient());
		webview.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置支持javascrip脚本
		// LOAD_DEFAULT,LOAD_CACHE_NORMAL,LOAD_CACHE_ONLY,LOAD_NO_CACHE
		webview.getSettings().setDomStorageEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network rather than reuse cached responses.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		try {
			if (weburl == null) {
				Toast.makeText(getApplicationContext(), "url错误！", Toast.LENGTH_SHORT).show();
				webview.loadUrl("http://m.baidu.com");
			} else {
				// The stored username is read from the default preferences; a non-null value loads
				// weburl, otherwise a toast is shown and the fallback page loads.
				SharedPreferences mySharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				String username = mySharedPreferences.getString("username", "");
				System.out.println("username: " + username);
				if (username != null) {
					webview.loadUrl(weburl);
				} else {
					Toast.makeText(getApplicationContext(), "用户名为空！", Toast.LENGTH_SHORT).show();
					webview.loadUrl("http://m.baidu.com");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the WebView has history to go back to; otherwise the
		// activity's default back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Web视图
	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
