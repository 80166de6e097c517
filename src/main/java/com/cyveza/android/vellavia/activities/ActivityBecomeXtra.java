/*
 * Shows a screen with HTML text from TextHelper in a WebView and two buttons, whose clicks go to
 * GoXtraClickListener and BackClickListener, each built with this activity.
 */
package com.cyveza.android.vellavia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.cyveza.android.vellavia.R;

import unnamed.BackClickListener;
import unnamed.GoXtraClickListener;
import unnamed.TextHelper;

public class ActivityBecomeXtra extends Activity {
    @SuppressWarnings("unused")
    private static final String TAG = ActivityBecomeXtra.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_xtra);

        final WebView webView = (WebView) findViewById(R.id.WebViewBecomeXtra);
        // The markup is passed in as a string rather than loaded from a file or URL, and the
        // settings below apply to this same view.
        webView.loadData(TextHelper.getBecomeXtraHtml(this), "text/html", "UTF-8");
        webView.getSettings().setDefaultFontSize(14);
        // A colour with zero alpha makes the WebView transparent, so the layout's background shows
        // behind the text.
        webView.setBackgroundColor(0x00000000);

        final Button goXtraButton = (Button) findViewById(R.id.ButtonGoXtra);
        goXtraButton.setOnClickListener(new GoXtraClickListener(this));

        final Button backButton = (Button) findViewById(R.id.ButtonBack);
        backButton.setOnClickListener(new BackClickListener(this));
    }
}
