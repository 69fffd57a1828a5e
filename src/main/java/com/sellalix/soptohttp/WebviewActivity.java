/*
 * Shows one of two pages, chosen by the "page" extra: 1 loads the remote documentation and 2 loads
 * the bundled privacy asset, while any other value finishes at once. Only the documentation page
 * installs a WebViewClient. That client sends each link through openInBrowser, which passes links
 * outside the documentation site to the browser by way of an auto-submitting form. The form posts
 * the target as redirect_url to the documentation URL and is delivered to the browser as a data:
 * URL.
 */
package com.sellalix.soptohttp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Shows the documentation or the privacy policy in a WebView.
 * 
 */
public class WebviewActivity extends Activity {
	
	private static final String TAG = WebviewActivity.class.getSimpleName();
	/**
	 * The locale is appended once, when the class loads, so a later locale change is not
	 * reflected.
	 */
	private static final String DOCUMENTATION_URL = "http://www.vendor.example/soptohttp/documentation/?app&locale=" + Locale.getDefault().toString();

	/**
	 * Opens a link outside the documentation site in the browser, passing it to the documentation page by a posted form.
	 * @return True if the browser was started
	 */
	@SuppressWarnings("deprecation")
	static boolean openInBrowser(Context context, String url) {
		// Links on the documentation site return false, so the WebView loads them itself.
		if (!url.matches("http://www\\.vendor\\.example/.*")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("http://www.vendor.example"));
			// Resolves the app that views a plain http URL, so the data: intent can be sent
			// explicitly to that browser.
			ComponentName browserComponent = browserIntent.resolveActivity(context.getPackageManager());
			if (browserComponent != null) {
				// htmlEncode escapes quotes and angle brackets, so the URL cannot break out of the
				// value attribute.
				String html = "<html><body onLoad=\"document.getElementById('form').submit()\"><form id=\"form\" target=\"_self\" method=\"POST\" action=\"" + DOCUMENTATION_URL + "\"><input type=\"hidden\" name=\"redirect_url\" value=\"" + TextUtils.htmlEncode(url) + "\" /></form></body></html>";
				browserIntent = new Intent();
				browserIntent.setComponent(browserComponent);
				browserIntent.setAction(Intent.ACTION_VIEW);
				// URLEncoder writes spaces as '+', which data: URIs do not read as spaces, so they
				// are rewritten as %20.
				browserIntent.setData(Uri.parse("data:text/html," + URLEncoder.encode(html).replaceAll("\\+", "%20")));
				// Returns false when that browser does not accept the data: intent.
				if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(browserIntent);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.setCustomDimension(TAG);
		
	    DeviceUtils.applyOverscan(this);
        
		int page = getIntent().getIntExtra("page", 0);

		setContentView(R.layout.webview);
		
		WebView webView = (WebView) this.findViewById(R.id.webview);
		
		String url;
		switch (page) {
		case 1:
			url = DOCUMENTATION_URL;
			this.setTitle(getString(R.string.documentation));
			break;
		case 2:
			url = "file:///android_asset/privacy.html";
			this.setTitle(getString(R.string.privacy));
			break;
		default:
			this.finish();
			return;
		}
		
		if (page == 1) {
			// The framework calls the request-based overload on newer releases and the string one
			// on older releases. Returning true means the browser was opened; false lets the
			// WebView load the link.
			webView.setWebViewClient(new WebViewClient() {
				@SuppressLint({ "NewApi", "ObsoleteSdkInt" })
				@TargetApi(Build.VERSION_CODES.N)
				@Override
			    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return openInBrowser(view.getContext(), request.getUrl().toString());
				}

				@SuppressWarnings("deprecation")
				@Override
				public final boolean shouldOverrideUrlLoading(WebView view, String url) {
					return openInBrowser(view.getContext(), url);
			   }
			});
		}
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.loadUrl(url);
	}

	@Override
	protected void onStart() {
		AnalyticsTracker.setCustomDimension(TAG);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
