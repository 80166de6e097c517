/*
 * Shows an informational HTML page about the location add-on, read from a raw resource into a
 * transparent WebView. One button opens the add-on's store page through the market URL, and
 * another finishes the screen; the system back key keeps its default behavior.
 */
package com.cyveza.android.vellavia.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;

import app.core.BaseFragment;

/**
 * Displays an informational page about the location feature, with a button
 * that opens its market page.
 */
public class ActivityGetLocation extends BaseFragment {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_location);
		
		WebView mainWebViewLabel = (WebView) findViewById(R.id.WebViewGetLocation);
		
		String messageData = Formatter.readRawResource(R.raw.get_location, this);
		// A null base URL loads the page from the string; the zero color makes the WebView
		// background transparent.
		mainWebViewLabel.loadDataWithBaseURL(null, messageData, "text/html","UTF-8", null);
        WebSettings settings = mainWebViewLabel.getSettings();
        settings.setDefaultFontSize(14);
		mainWebViewLabel.setBackgroundColor(0x00000000);
		
		Button buttonAction;
		buttonAction = (Button) findViewById(R.id.ButtonGetLocation);
		buttonAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String marketUrl = ApplicationMain.getInstance().getMarketUrl();
				// The package name is appended to the market URL prefix; a missing handler is
				// swallowed, leaving the click without effect.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl+"com.mideren.batterysnap.location"));
				try {
					startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});

		buttonAction = (Button) findViewById(R.id.ButtonBack);
		buttonAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
