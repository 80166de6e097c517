/*
 * Screen for choosing a home-screen widget's look. onCreate starts with a cancelled result, offers
 * scope radio buttons for this widget and/or all widgets depending on how it was launched, and
 * fills a table with one pre-rendered preview image per style value. Results from the detailed
 * style activities arrive in onActivityResult. Request code 1 forwards the chosen style to the
 * text configuration step, and request code 0 stores the final style for the target widgets,
 * refreshes them and returns the widget id.
 */
package com.cyveza.android.vellavia.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;

import unnamed.AllWidgetsRadioButton;
import unnamed.ScopeCheckListener;
import unnamed.WidgetRowClickListener;
import unnamed.XtraWidgetsClickListener;
import unnamed.ThisWidgetRadioButton;
import unnamed.WidgetStyle;
import unnamed.WidgetPreviewRenderer;
import unnamed.WidgetPreviewUpdater;
import unnamed.WidgetStyleApplier;
import unnamed.TextHelper;

public class WidgetConfiguration extends BatterySnapActivity {
    public static final String TAG = WidgetConfiguration.class.getSimpleName();

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies one, and is echoed back in
     * the result.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private WidgetStyle currentStyle;

    /**
     * Read when the final style is saved; this class never assigns it, so it stays false unless
     * set from outside.
     */
    public boolean allWidgets;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting RESULT_CANCELED first means that backing out at any point gives the launcher a
        // cancelled result; only the request-code-0 path replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configuration);

        {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            final RadioGroup group = (RadioGroup) findViewById(R.id.style_scope);
            // Three cases decide the scope choices. An edited widget id from the application
            // (anything but Integer.MIN_VALUE) offers "this widget". A launch without a widget id
            // offers only "all widgets", and only when widgets exist. A launch for a new widget
            // offers "new widget". In the first and last cases, "all widgets" also needs more than
            // one widget.
            if (application.getEditedWidgetId() != Integer.MIN_VALUE) {
                final RadioButton radioButton = new ThisWidgetRadioButton(this, this);
                radioButton.setText(R.string.this_widget);
                group.addView(radioButton);

                if (ApplicationMain.getInstance().getWidgetCount() > 1) {
                    final RadioButton radioButton2 = new AllWidgetsRadioButton(this, this);
                    radioButton2.setText(R.string.all_widgets);
                    group.addView(radioButton2);
                }
            }
            else if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                if (ApplicationMain.getInstance().hasWidgets()) {
                    final RadioButton radioButton2 = new AllWidgetsRadioButton(this, this);
                    radioButton2.setText(R.string.all_widgets);
                    group.addView(radioButton2);
                }
            }
            else {
                final RadioButton radioButton = new ThisWidgetRadioButton(this, this);
                radioButton.setText(R.string.new_widget);
                group.addView(radioButton);

                if (application.getWidgetCount() > 1) {
                    final RadioButton radioButton2 = new AllWidgetsRadioButton(this, this);
                    radioButton2.setText(R.string.all_widgets);
                    group.addView(radioButton2);
                }
            }
            // The first button, if any, is checked before the listener is attached, so the initial
            // selection never reaches ScopeCheckListener; with no buttons, no listener is set.
            final View childAt = group.getChildAt(0);
            if (childAt != null) {
                group.check(childAt.getId());
                group.setOnCheckedChangeListener(new ScopeCheckListener());
            }

            final TableLayout tableLayout = (TableLayout) findViewById(R.id.widget_styles);
            final String[] styles = getResources().getStringArray(R.array.widget_design_value_list);

            // The default style until a result from the detailed screens replaces it.
            currentStyle = new WidgetStyle("battery");

            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Density turns the 72 dp preview size into pixels, for example 72 × 1.5 = 108 px on a
            // density-1.5 screen.
            final float density = application.getDisplayMetrics().density;
            for (final String style : styles) {
                // Each style gets its own inflated widget layout, drawn off-screen into a bitmap;
                // only the bitmap reaches the table row.
                final View inflatedWidgetView = layoutInflater.inflate(R.layout.battery_snap_widget, null);
                final TextView temperatureDisplay = (TextView) inflatedWidgetView
                        .findViewById(R.id.WidgetTextViewTemperature);
                // Sample temperature display
                temperatureDisplay.setText(TextHelper.formatTemperature(0xfc));

                final WidgetStyle widgetStyle = new WidgetStyle(style);

                // State 2 is passed to both the renderer and the updater, so every preview shows
                // the same sample state.
                WidgetPreviewRenderer.applyBitmap(inflatedWidgetView,
                        WidgetPreviewRenderer.renderBitmap(application, widgetStyle, 2));
                WidgetPreviewUpdater.update(inflatedWidgetView, 2, widgetStyle);

                // A view never attached to a window has no size, so it is measured and laid out
                // explicitly; without this, getWidth and getHeight would be 0 and createBitmap
                // would throw.
                inflatedWidgetView.measure(View.MeasureSpec.makeMeasureSpec((int) (72 * density), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec((int) (72 * density), View.MeasureSpec.EXACTLY));
                inflatedWidgetView.layout(0, 0, (int) (72 * density), (int) (72 * density));
                final Bitmap bitmap = Bitmap.createBitmap(inflatedWidgetView.getWidth(), inflatedWidgetView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                inflatedWidgetView.draw(canvas);

                final TableRow tableRow = (TableRow) layoutInflater.inflate(R.layout.widget_configuration_row, null);
                ((ImageView) tableRow.findViewById(R.id.WidgetSmallPreview)).setImageBitmap(bitmap);
                final TextView widgetDesignName = (TextView) tableRow.findViewById(R.id.WidgetSmallPreviewLabel);
                widgetDesignName.setPadding(0, 0, 8, 0);
                widgetDesignName.setText(Preferences.getWidgetDesignDisplay(style));

                tableLayout.addView(tableRow);
                // The click listener carries the style value, not its display label.
                tableRow.setOnClickListener(new WidgetRowClickListener(this, style));
            }
        }

        final Button configureXtra = (Button) findViewById(R.id.ButtonXtraWidgets);
        configureXtra.setOnClickListener(new XtraWidgetsClickListener(this));
    }

    @Override
    protected final String getLogTag() {
        return TAG;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK, the returned intent must carry the style string, which
                    // WidgetDetailedConfiguration.returnStyleResult puts there.
                    currentStyle = new WidgetStyle(data.getStringExtra("com.cyveza.bsnap.common.APPWIDGET_STYLE"));
                    final int targetId = this.widgetId;
                    final WidgetStyle newStyle = this.currentStyle;
                    final boolean applyToAll = this.allWidgets;
                    final ApplicationMain main = ApplicationMain.getInstance();
                    final SparseBooleanArray changedIds = new SparseBooleanArray();
                    final SparseBooleanArray addedIds = new SparseBooleanArray();
                    final SparseArray widgetStyles = main.getWidgetStyles();

                    // For all widgets, every id already in the style map is marked changed, even
                    // if its style is equal, and the target id is added when it is non-zero and
                    // not yet mapped. Example: map {5, 7} and target 9 give changed {5, 7} and
                    // added {9}.
                    if (applyToAll) {
                        if (targetId != 0 && widgetStyles.get(targetId) == null) {
                            addedIds.append(targetId, true);
                        }
                        final int size = widgetStyles.size();
                        for (int i = 0; i < size; i++) {
                            changedIds.append(widgetStyles.keyAt(i), true);
                        }
                    }
                    else {
                        // Single-widget scope: an unmapped id is added, a different style marks it
                        // changed, and an equal style leaves both sets empty, so only the refresh
                        // below runs.
                        final WidgetStyle previousStyle = (WidgetStyle) widgetStyles.get(targetId);
                        if (previousStyle == null) {
                            addedIds.append(targetId, true);
                        }
                        else if (!previousStyle.equals(newStyle)) {
                            changedIds.append(targetId, true);
                        }
                    }

                    final int changedCount = changedIds.size();
                    for (int i = 0; i < changedCount; i++) {
                        final int id = changedIds.keyAt(i);
                        // The old style is read before setWidgetStyle overwrites it, so
                        // replaceStyle gets the style being swapped out.
                        final WidgetStyle previousStyle = (WidgetStyle) widgetStyles.get(id);
                        main.setWidgetStyle(id, newStyle);
                        if (previousStyle != null) {
                            WidgetStyleApplier.replaceStyle(previousStyle, newStyle);
                        }
                    }

                    final int addedCount = addedIds.size();
                    for (int i = 0; i < addedCount; i++) {
                        main.setWidgetStyle(addedIds.keyAt(i), newStyle);
                        // addStyle runs once per added id, with the same style each time.
                        WidgetStyleApplier.addStyle(newStyle);
                    }

                    // The refresh runs on every RESULT_OK path, even when no id changed.
                    WidgetPreviewUpdater.updateAllWidgets();
                    WidgetPreviewUpdater.redrawAllWidgets();

                    final Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                }
                break;

            case 1:
                if (resultCode == RESULT_OK) {
                    final String extra = data.getStringExtra("com.cyveza.bsnap.common.APPWIDGET_STYLE");
                    final Intent intent = new Intent(getApplicationContext(), WidgetDetailedTextConfiguration.class);
                    intent.putExtra("com.cyveza.bsnap.common.APPWIDGET_STYLE", extra);
                    // Request code 0 routes the text step's result back to case 0 above.
                    startActivityForResult(intent, 0);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        // Notifies the application before the normal stop handling.
        application.onConfigurationStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
