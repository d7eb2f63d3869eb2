/*
 * Loads the given url in a WebView with JavaScript enabled. Its client reloads each clicked link
 * in place, so all navigation builds up this view's own history. A single click listener, switched
 * on the view id, handles the four buttons below.
 */
package cn.obrovel.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 商品购买的网页: opens the extra "url" (a goods item's buy link) under the extra "title". The
 * buttons below close the page, go back and forward in its history and reload it.
 */
public class WebActivity extends BaseActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		Intent intent = getIntent();
		// This sets the activity's window title; nothing in the layout receives the title extra.
		setTitle(intent.getStringExtra("title"));

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面里的链接也在这里打开，上一页、下一页才能回到它们
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the url here and returning true tells the WebView not to handle the same
				// url a second time.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(intent.getStringExtra("url"));

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.buy_webview_back_btn:
					finish();
					break;
				case R.id.buy_webview_previous_btn:
					// goBack and goForward change nothing when there is no history in that
					// direction.
					webView.goBack();
					break;
				case R.id.buy_webview_next_btn:
					webView.goForward();
					break;
				case R.id.buy_webview_refresh_btn:
					webView.reload();
					break;
				}
			}
		};
		findViewById(R.id.buy_webview_back_btn).setOnClickListener(onClickListener);
		findViewById(R.id.buy_webview_previous_btn).setOnClickListener(onClickListener);
		findViewById(R.id.buy_webview_next_btn).setOnClickListener(onClickListener);
		findViewById(R.id.buy_webview_refresh_btn).setOnClickListener(onClickListener);
	}
}
