/*
 * Shared base for the style-editing screens: it reads a serialized style from the launch intent,
 * binds four sample widget views and offers helpers that redraw their images and text from the
 * current style. Subclasses call setupLayout from onCreate, attach their own controls, then call
 * refreshPreviews and applyPreviewSettings. returnStyleResult serializes the edited style back for
 * the caller, and any result from a started child activity is passed straight up before this
 * screen finishes.
 */
package com.cyveza.android.vellavia.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;

import unnamed.TextHelper;
import unnamed.OkClickListener;
import unnamed.CancelClickListener;
import unnamed.WidgetStyle;
import unnamed.WidgetPreviewRenderer;
import unnamed.WidgetPreviewUpdater;

public abstract class WidgetDetailedConfiguration extends Activity {
    static {
        @SuppressWarnings("unused")
        final String TAG = WidgetDetailedConfiguration.class.getSimpleName();
    }
    /**
     * Null when the intent has no extras; the subclasses read it right after setupLayout, so the
     * launcher must supply the style extra.
     */
    public WidgetStyle style;

    private View dischargingSampleView;
    private View acSampleView;
    private View fullSampleView;
    private View usbSampleView;

    private View[] sampleViews = new View[4];

    /**
     * Calls Activity.onCreate itself, so a subclass's onCreate must call this instead of
     * super.onCreate, and before any view lookup.
     */
    protected final void setupLayout(final Bundle savedInstanceState, final int layoutResId) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String extra = extras.getString("com.cyveza.bsnap.common.APPWIDGET_STYLE");
            style = new WidgetStyle(extra);
        }

        setContentView(layoutResId);

        // Array slots pair with the sample ids as 0 ac, 1 discharging, 2 full and 3 usb; the loop
        // below needs all four views present.
        acSampleView = sampleViews[0] = findViewById(R.id.SampleWidgetAc);
        dischargingSampleView = sampleViews[1] = findViewById(R.id.SampleWidgetDischarging);
        fullSampleView = sampleViews[2] = findViewById(R.id.SampleWidgetFull);
        usbSampleView = sampleViews[3] = findViewById(R.id.SampleWidgetUsb);

        ((TextView) fullSampleView.findViewById(R.id.WidgetTextViewPercentage)).setText("100%");

        for (int i = 0; i < 4; i++) {
            ((TextView) sampleViews[i].findViewById(R.id.WidgetTextViewTemperature))
                    .setText(TextHelper.formatTemperature(0xfc));
        }

        final Button ok = (Button) findViewById(R.id.ButtonOk);
        ok.setOnClickListener(new OkClickListener(this));

        final Button cancel = (Button) findViewById(R.id.ButtonCancel);
        cancel.setOnClickListener(new CancelClickListener(this));
    }

    public final void refreshPreviews() {
        final ApplicationMain app = ApplicationMain.getInstance();
        // Each sample has its own state number (ac 3, discharging 1, full 0, usb 2), the same
        // pairing applyPreviewSettings uses.
        final Bitmap bitmap1 = WidgetPreviewRenderer.renderBitmap(app, this.style, 3);
        WidgetPreviewRenderer.applyBitmap(acSampleView, bitmap1);

        final Bitmap bitmap2 = WidgetPreviewRenderer.renderBitmap(app, this.style, 1);
        WidgetPreviewRenderer.applyBitmap(dischargingSampleView, bitmap2);

        final Bitmap bitmap3 = WidgetPreviewRenderer.renderBitmap(app, this.style, 0);
        WidgetPreviewRenderer.applyBitmap(fullSampleView, bitmap3);

        final Bitmap bitmap4 = WidgetPreviewRenderer.renderBitmap(app, this.style, 2);
        WidgetPreviewRenderer.applyBitmap(usbSampleView, bitmap4);
    }

    public final void applyPreviewSettings() {
        WidgetPreviewUpdater.update(acSampleView, 3, this.style);
        WidgetPreviewUpdater.update(usbSampleView, 2, this.style);
        WidgetPreviewUpdater.update(fullSampleView, 0, this.style);
        WidgetPreviewUpdater.update(dischargingSampleView, 1, this.style);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A child's result, including a cancel, is forwarded unchanged and this screen closes, so
        // results from nested detail screens reach the activity that started this one.
        setResult(resultCode, data);
        finish();
    }

    public final void returnStyleResult() {
        final Intent returnValue = new Intent();
        returnValue.putExtra("com.cyveza.bsnap.common.APPWIDGET_STYLE", this.style.toString());
        // Only sets the result; finishing is left to the caller.
        setResult(RESULT_OK, returnValue);
    }
}
