package cn.obrovel.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * A link's page in the app: the title and url come as param_name_title and param_name_url, the
 * page's links open in the same view, and the back button closes it.
 */
public class Browser extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		((TextView) findViewById(R.id.browser_title)).setText(getIntent().getStringExtra("param_name_title"));
		findViewById(R.id.browser_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The url extra is loaded as given. The title extra only sets the header text.
		WebView webView = (WebView) findViewById(R.id.browser_webview);
		// With a client of its own, the page's links load in this view, not in another browser.
		webView.setWebViewClient(new WebViewClient());
		// A null url extra reaches loadUrl unchecked.
		webView.loadUrl(getIntent().getStringExtra("param_name_url"));
	}
}
