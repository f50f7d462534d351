/*
 * Shows a payment page in a WebView and reports whether it was completed. onCreate picks a hosted
 * button id from the price extra, then posts a form with that id and the URL-encoded user extra.
 * Load progress is shown in the window's progress bar. The WebViewClient sets _result when
 * navigation reaches the completion page, and pressing back turns that flag into RESULT_OK or
 * RESULT_CANCELED.
 */
package com.GG.CheapCalls.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.GG.IntCalls.R;

import org.apache.http.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebPayActivity extends Activity {

	WebView mWebView;
	/**
	 * Set only by the URL check in shouldOverrideUrlLoading and read on back press; stays false if
	 * the completion page never loads.
	 */
	boolean _result = false;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = this;

		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different scales.
				// The progress meter will automatically disappear when we reach 100%
				activity.setProgress(progress * 100);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "Error loading the page: " + description, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every URL itself; the check only observes
				// navigations.
				if (url.contains("pp_return_form_complete_android.php")) {
					_result = true;
				}
				return false;
			}

		});

		Intent i = getIntent();
		String user = i.getStringExtra("user");		
		
		String price = i.getStringExtra("price");
		// Stays empty for any price other than 5, 10 or 20, and a null price extra throws on the
		// comparison below.
		String bid= "";
		
		// select button
		if (price.contentEquals("5")) {
			bid = "WHW68JTQ7BMKN";
		} else if (price.contentEquals("10")) {
			bid = "TGTAE7W6KP47Q";
		} else if (price.contentEquals("20")) {
			bid = "8ATKX6V3V7LHQ";
		}
		
		String base = "https://www.paypal.com/cgi-bin/webscr";
		String entity = "hosted_button_id="+bid+"&cmd=_s-xclick&custom="+encodeFormValue(user);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.postUrl(base, EncodingUtils.getBytes(entity, "BASE64"));

	}

	/**
	 * A null value becomes the text "null" through String.valueOf; UTF-8 is always supported, so
	 * the catch should not run.
	 */
	private static String encodeFormValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Handles the keypress event

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			// finishes this activity and returns to the main activity

			int result = _result ? RESULT_OK : RESULT_CANCELED;
			Intent data = new Intent();
			// When hosted in a parent activity, the result is set on the parent so it reaches the
			// original caller.
			if (getParent() == null) {
				setResult(result, data);
			} else {
				getParent().setResult(result, data);
			}
			finish();

			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);    
	}

}
