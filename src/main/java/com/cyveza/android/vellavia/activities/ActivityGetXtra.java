package com.cyveza.android.vellavia.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import app.core.BaseFragment;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.R;

/**
 * <code>ActivityGetXtra</code> defines a view for getting the Xtra application.
 * <p>
 * It shows a short introduction to the Xtra app and opens the store page to install Xtra.
 */
public class ActivityGetXtra extends BaseFragment {
    /*
	 * Initializes the view and adds listeners.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_get_xtra);
        
        final WebView wv = (WebView) this.findViewById(R.id.WebViewGetXtra);
		// The page is plain HTML from a raw resource; a null base URL means relative links in it
		// have no origin to resolve against.
		final String html = Formatter.readRawResource(R.raw.go_xtra, this);
		wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		wv.getSettings().setDefaultFontSize(14);
		// Zero is fully transparent black, so the layout background shows through the page.
		wv.setBackgroundColor(0); // transparent 

		final Button btnGetXtra = (Button) this.findViewById(R.id.ButtonGetXtra);
     	btnGetXtra.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
	        	// The package name is appended directly, so the market URL must already end with
	        	// its query prefix.
	        	final String marketUrl = ApplicationMain.getInstance().getMarketUrl();
	        	final Intent intent = 
	        		new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl + "com.cyveza.bsnapxtra"));
	        	// Without this catch a device lacking any store app would crash on the tap.
	        	try {
					ActivityGetXtra.this.startActivity(intent);
				} catch (ActivityNotFoundException ae) {
					// No app can open the store link; ignored.
				}
	        }});

     	final Button btnBack = (Button) this.findViewById(R.id.ButtonBack);
     	btnBack.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
				ActivityGetXtra.this.finish();
	        }});
    }

}
