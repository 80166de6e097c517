/*
 * Shared behaviour of the two detail screens that edit one widget design. The first time a screen
 * is created for a holder, it opens the design list for a result. When the list answers, the
 * intent it returns is started with its result forwarded, and this screen closes in switching
 * mode. A static field remembers which holder the list was last shown for, so the screen opened
 * next for the same holder skips it. The design is applied in onPause only when the screen really
 * finishes, is not switching and has no caller waiting; the holder is then reset.
 */
package com.cyveza.android.vellavia.activities.widgetconfiguration;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.core.BaseFragment;
import app.norlario.BatteryConfig;
import app.norlario.WidgetBitmaps;
import app.norlario.WidgetUpdater;
import app.progress.WidgetConfigHolder;

import com.cyveza.android.vellavia.R;

/**
 * Base of the image and text detail screens. Both edit the configuration of the current
 * {@link WidgetConfigHolder} and show a preview of it; the design itself is chosen first in
 * {@link WidgetConfiguration}, once for each holder.
 */
public abstract class BaseWidgetConfiguration extends BaseFragment {
    /** Request code of the design list. */
    private static final int REQUEST_DESIGN = 1;

    /** The holder whose design list has been shown. */
    private static WidgetConfigHolder designChosenFor;

    /** The edited configuration: the holder's own, under the name each screen uses. */
    protected BatteryConfig config;
    protected BatteryConfig batteryConfig;

    protected SeekBar proofSeekBar;

    /**
     * The holder taken in onCreate; its widget id decides in onPause which widget receives the
     * design.
     */
    private WidgetConfigHolder holder;

    /** Set when this screen closes to open the other one, which carries on with the holder. */
    private boolean switching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        holder = WidgetConfigHolder.getCurrent();
        if (holder == null) {
            // A screen opened without a current holder gets a new one for widget id 0.
            holder = WidgetConfigHolder.create(0);
        }
        config = holder.getConfig();
        batteryConfig = config;

        // The check is by identity, so a recreated screen for the same holder does not show the
        // list again. A new holder, made after the reset in onPause, gets the list once.
        if (designChosenFor != holder) {
            designChosenFor = holder;
            startActivityForResult(new Intent(this, WidgetConfiguration.class), REQUEST_DESIGN);
        }
    }

    /**
     * Shows the layout, wires the button to the other screen and draws the preview.
     */
    protected void setupContent(Bundle savedInstanceState, int layoutResId) {
        // The layout must contain an ImageView with id WidgetPreview, since refreshPreview looks
        // it up and casts it without a null check. Setting the content first is what makes that
        // lookup possible.
        setContentView(layoutResId);
        setupButtons();
        refreshPreview();
    }

    protected void setupLayout(Bundle savedInstanceState, int layoutResId) {
        setupContent(savedInstanceState, layoutResId);
    }

    protected void setupButtons() {
        setupAlternateButton();
    }

    /**
     * This is an empty hook; a screen with a button leading to the other screen overrides it.
     */
    protected void setupAlternateButton() {
    }

    /**
     * Called after each change of the configuration.
     */
    protected void updateSeekBars() {
        // An override that moves its seek bars here should still call super, or the preview stops
        // following the configuration.
        refreshPreview();
    }

    protected void loadSettings() {
        updateSeekBars();
    }

    protected void refreshPreview() {
        ImageView preview = (ImageView) findViewById(R.id.WidgetPreview);
        // The preview uses the settings WidgetConfiguration supplies together with the live
        // config, so it shows edits that are not yet applied.
        preview.setImageBitmap(WidgetBitmaps.renderBitmap(WidgetConfiguration.getPreviewSettings(), config));
    }

    /**
     * Closes this screen after the other one has been started.
     */
    protected void finishConfiguration() {
        // The flag must be set before finish, because onPause reads it to skip applying and
        // resetting while the holder is handed on.
        switching = true;
        finish();
    }

    /**
     * The next screen answers this screen's caller (WidgetInitialConfiguration), if any.
     */
    @Override
    public void startActivity(Intent intent) {
        // Every start from these screens forwards the result, including the one in
        // onActivityResult, so this screen's caller receives it from the next screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        super.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The design list answers with the text screen to open; the design is already in the
        // holder.
        if (requestCode == REQUEST_DESIGN && resultCode == RESULT_OK && data != null) {
            // The new screen is started before this one finishes, so the forwarding still has a
            // caller to pass the result on to. A cancelled list or a null answer leaves this
            // screen open.
            startActivity(data);
            finishConfiguration();
        }
    }

    /**
     * Leaving the configuration saves it and redraws the widget, and the next configuration
     * starts afresh; for a new widget its caller does so. No widget id (0) applies the design to
     * all widgets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is applied for a pause that is not a finish, for a hand-over to the other
        // screen, or when a caller waits for a result.
        if (isFinishing() && !switching && getCallingActivity() == null) {
            int widgetId = holder.getWidgetId();
            WidgetUpdater.applyDesignChange(widgetId, new BatteryConfig(config),
                    widgetId == AppWidgetManager.INVALID_APPWIDGET_ID);
            WidgetConfigHolder.reset();
        }
    }

    /**
     * Lets a listener override only onProgressChanged, since the start and stop of a touch need no
     * action.
     */
    abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
