/*
 * Shows an informational HTML page about the alerts add-on, read from a raw resource into a
 * WebView with a transparent background. One button opens the add-on's store page through the
 * market URL, and another closes the screen. A back press instead returns to ActivitySwitcher,
 * clearing any activities stacked above it.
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
 * Displays an informational page about the alerts feature, with a button
 * that opens its market page.
 */
public class ActivityGetAlerts extends BaseFragment {

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing ActivitySwitcher to the front and removes
     * activities above it, with no transition animation; finish then closes this screen as well.
     */
    @Override public void onBackPressed() {
        Intent intent = new Intent(this, ActivitySwitcher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);;
        finish();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_alerts);

		WebView mainWebViewLabel = (WebView) findViewById(R.id.WebViewGetAlerts);
		
		String messageData = Formatter.readRawResource(R.raw.get_alerts, this);
		// A null base URL loads the page from the given string; the zero background color makes
		// the WebView transparent so the activity background shows through.
		mainWebViewLabel.loadDataWithBaseURL(null, messageData, "text/html","UTF-8", null);
        WebSettings settings = mainWebViewLabel.getSettings();
        settings.setDefaultFontSize(14);
		mainWebViewLabel.setBackgroundColor(0x00000000);
		
		Button buttonAction;
		buttonAction = (Button) findViewById(R.id.ButtonGetAlerts);
		buttonAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String marketUrl = ApplicationMain.getInstance().getMarketUrl();
				// The add-on's package name is appended to the market URL prefix; if no app can
				// handle the intent the exception is swallowed and the click does nothing.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl+"com.mideren.batterysnap.alerts"));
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
				// Unlike the back press, this only finishes and returns to whatever screen lies
				// below.
				finish();
			}
		});

	}

}
