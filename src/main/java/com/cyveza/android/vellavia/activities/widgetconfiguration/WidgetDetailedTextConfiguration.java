/*
 * Lets the user lay out the detailed text widget held in a BatteryConfig. Seek bars write time
 * values and a proof level, check boxes switch each Metric on or off, and a set of radios picks
 * the one enabled metric that the zoom and move buttons act on. onCreate takes the config from the
 * current WidgetConfigHolder, or from a new one for id 0, and wires every view. It then picks a
 * default selection, orders the table rows and finally calls loadSettings. The radios are not in a
 * RadioGroup, so radioListener keeps only one checked by hand and stores it in selectedButton,
 * which the zoom, move and reorder code all read.
 */
package com.cyveza.android.vellavia.activities.widgetconfiguration;

import app.norlario.BatteryConfig;
import app.norlario.Metric;
import app.progress.WidgetConfigHolder;

import com.cyveza.android.vellavia.R;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.HashSet;
import java.util.Iterator;

public class WidgetDetailedTextConfiguration extends BaseWidgetConfiguration {
    static String TAG = "WidgetDetailedTextConfiguration";

    View zoomInButton;
    View zoomOutButton;

    /**
     * Holds every radio registered by bindRadioButton; radioListener walks it to uncheck all but
     * the one just checked.
     */
    HashSet radioButtons = new HashSet();

    /**
     * Shared by all five metric radios, and only a check acts. It records the button as selected,
     * unchecks every other radio, and finds the checked radio's Metric through elementRadios so
     * the zoom buttons show whether that metric can still grow or shrink. Unchecking the others
     * runs this listener again with isChecked false, which does nothing, so the calls do not
     * recurse.
     */
    private CompoundButton.OnCheckedChangeListener radioListener =
        new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    selectedButton = (RadioButton) button;
                    for (Iterator iter = radioButtons.iterator(); iter.hasNext(); ) {
                        RadioButton b = (RadioButton) iter.next();
                        if (b != button) {
                            b.setChecked(false);
                        }
                        else {
                            for (Metric e : Metric.values()) {
                                if (elementRadios[e.ordinal()] == b) {

                                    zoomInButton.setEnabled(batteryConfig.canIncrease(e));
                                    zoomOutButton.setEnabled(batteryConfig.canDecrease(e));
                                    break;
                                }
                            }
                        }
                    }
                    // Runs after the loop so the move buttons match the new selection.
                    updateMoveButtons();
                }
            }
        };
    /**
     * Indexed by Metric.ordinal(); bindRadioButton fills it, and it maps between a metric and its
     * radio in both directions.
     */
    RadioButton[] elementRadios = new RadioButton[Metric.values().length];
    private TableLayout elementsTable;
    private ScrollView scrollView;
    /**
     * The radio last selected, or null after selectRadio(null); getSelectedRadio returns it.
     */
    RadioButton selectedButton;
    View moveUpButton;
    View moveDownButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // reuse the current holder, or create one for widget id 0
        WidgetConfigHolder holder = WidgetConfigHolder.getCurrent();
        if (holder == null) {
            holder = WidgetConfigHolder.create(0);
        }
        final BatteryConfig config = holder.getConfig();
        // batteryConfig is the inherited field that the helper methods read; config is the same
        // object, captured by the button listeners below.
        batteryConfig = config;

        setupLayout(savedInstanceState, R.layout.widget_detailed_text_configuration);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        elementsTable = (TableLayout) findViewById(R.id.elementsTable);

        // setup views

        SeekBar proofSeekBar = (SeekBar) findViewById(R.id.seek_bar_level_proof);
        this.proofSeekBar = proofSeekBar;
        // The proof level is read and written through WidgetConfiguration statics, not through the
        // BatteryConfig.
        proofSeekBar.setProgress(WidgetConfiguration.getProofLevel());
        proofSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                WidgetConfiguration.setProofLevel(progress);
                updateSeekBars();
            }
        });

        SeekBar intensitySeekBar = (SeekBar) findViewById(R.id.seek_bar_text_light);
        intensitySeekBar.setProgress(batteryConfig.getTimeLength());
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                batteryConfig.setTimeLength(progress);
                updateSeekBars();
            }
        });

        SeekBar transparencySeekBar = (SeekBar) findViewById(R.id.seek_bar_text_transparency);
        transparencySeekBar.setProgress(batteryConfig.getTimeTotal());
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                batteryConfig.setTimeTotal(progress);
                updateSeekBars();
            }
        });

        SeekBar textSaturationSeekBar = (SeekBar) findViewById(R.id.seek_bar_text_saturation);
        textSaturationSeekBar.setProgress(batteryConfig.getTimeStart());
        textSaturationSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                batteryConfig.setTimeStart(progress);
                updateSeekBars();
            }
        });


        // setup checkboxes and selection radio buttons
        setupCheckBox(Metric.LEVEL, R.id.CheckBoxDisplayLevel);
        setupRadioButton(Metric.LEVEL, R.id.radio_level);

        setupCheckBox(Metric.DURATION,R.id.CheckBoxDisplayDuration);
        setupRadioButton(Metric.DURATION,R.id.radio_duration);

        setupCheckBox(Metric.TEMPERATURE,R.id.CheckBoxDisplayTemperature);
        setupRadioButton(Metric.TEMPERATURE,R.id.radio_temperature);

        setupCheckBox(Metric.TIME,R.id.CheckBoxDisplayTime);
        setupRadioButton(Metric.TIME,R.id.radio_time);

        setupCheckBox(Metric.VOLTAGE,R.id.CheckBoxDisplayVoltage);
        setupRadioButton(Metric.VOLTAGE,R.id.radio_voltage);

        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Zoom in clicked");
                if (getSelectedRadio() == null) {
                    return;
                }
                // Acts only on the selected radio's metric, and only while it is enabled; after an
                // increase, shrinking is possible again, so only the zoom in state is re-checked.
                for (Metric e : Metric.values()) {
                    if (elementRadios[e.ordinal()] == getSelectedRadio() &&
                            batteryConfig.isEnabled(e)) {
                        config.increase(e);
                        zoomInButton.setEnabled(config.canIncrease(e));
                        zoomOutButton.setEnabled(true);
                        updateSeekBars();
                        return;
                    }
                }
                return;
            }
        });
        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Zoom out clicked");
                if (getSelectedRadio() == null) {
                    return;
                }
                // Mirror of zoom in: after a decrease, only canDecrease is re-checked and zoom in
                // is re-enabled.
                for (Metric e : Metric.values()) {
                    if (elementRadios[e.ordinal()] == getSelectedRadio() &&
                            config.isEnabled(e)) {
                        config.decrease(e);
                        zoomOutButton.setEnabled(config.canDecrease(e));
                        zoomInButton.setEnabled(true);
                        updateSeekBars();
                        return;
                    }
                }
                return;
            }
        });
        moveUpButton = findViewById(R.id.move_up);
        moveUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Metric e = getSelectedElement();
                config.moveDown(e);
                // Rebuilds the table from the config's new order and scrolls the selected row into
                // view before the buttons are refreshed.
                reorderRows(config);
                updateMoveButtons();
                updateSeekBars();
            }
        });
        moveDownButton = findViewById(R.id.move_down);
        moveDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Metric e = getSelectedElement();
                config.moveUp(e);
                reorderRows(config);
                updateMoveButtons();
                updateSeekBars();
            }
        });

        // Must run after the zoom buttons are found, since it sets their enabled state;
        // reorderRows then needs the selection to scroll to it.
        selectDefaultRadio();
        reorderRows(config);

        updateMoveButtons();
        loadSettings();
    }

    /**
     * Loads the saved state before binding the listener, so the first setChecked does not run the
     * listener, write to the config or change the selection.
     */
    private void setupCheckBox(final Metric metric, int id) {
        loadCheckBoxState(metric, id);
        bindCheckBoxListener(metric, id);
    }

    /**
     * A check selects that metric. An uncheck of the selected metric clears its radio and selects
     * the first metric still enabled. For example, with LEVEL selected and TIME enabled,
     * unchecking LEVEL selects the first enabled metric in Metric.values() order. Either way the
     * metric's radio is then enabled or disabled to match.
     */
    private void bindCheckBoxListener(final Metric metric, int id) {
        ((CheckBox) findViewById(id)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        batteryConfig.setEnabled(metric, isChecked);
                        if (isChecked) {
                            selectRadio(metric);
                        } else {
                            if (getSelectedRadio() == elementRadios[metric.ordinal()]){
                                // setChecked(false) runs radioListener with isChecked false, which
                                // does nothing, so selectedButton is cleared here;
                                // selectDefaultRadio only searches when nothing is selected.
                                getSelectedRadio().setChecked(false);
                                selectRadio(null);
                                selectDefaultRadio();
                            }
                        }
                        updateMoveButtons();
                        elementRadios[metric.ordinal()].setEnabled(isChecked);
                        updateSeekBars();
                    }
                });
    }

    private void loadCheckBoxState(final Metric metric, int id) {
        ((CheckBox) findViewById(id)).setChecked(batteryConfig.isEnabled(metric));
    }

    /**
     * Sets the radio's enabled state from the config, then registers it in radioButtons and
     * elementRadios.
     */
    private void setupRadioButton(Metric metric, int id) {
        updateRadioEnabled(metric, id);
        bindRadioButton(metric, id);
    }

    private void bindRadioButton(Metric metric, int id) {
        RadioButton radio = (RadioButton) findViewById(id);
        radio.setOnCheckedChangeListener(radioListener);
        radioButtons.add(radio);
        elementRadios[metric.ordinal()] = radio;
    }

    private void updateRadioEnabled(final Metric metric, int id) {
        ((RadioButton)findViewById(id)).setEnabled(
                        batteryConfig.isEnabled(metric));
    }

    /**
     * Switches to the image style screen and closes this one through finishConfiguration.
     */
    @Override
    protected void setupAlternateButton() {
        Button alternateButton = (Button)findViewById(R.id.ButtonAlternateConfiguration);
        alternateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WidgetDetailedTextConfiguration.this,
                        WidgetDetailedImageConfiguration.class);
                startActivity(intent);
                finishConfiguration();
            }
        });
        alternateButton.setText(getString(R.string.widget_image_style));
    }

    /**
     * Re-applies the config to the three text seek bars, every check box and each radio's enabled
     * state; the proof seek bar is not touched. The check box listeners are bound by now, so a
     * setChecked that changes a value runs them.
     */
    @Override
    protected void loadSettings() {
        ((SeekBar)findViewById(R.id.seek_bar_text_light)).setProgress(
                batteryConfig.getTimeLength());
        ((SeekBar)findViewById(R.id.seek_bar_text_transparency)).setProgress(
                batteryConfig.getTimeTotal());
        ((SeekBar)findViewById(R.id.seek_bar_text_saturation)).setProgress(
                batteryConfig.getTimeStart());
        loadCheckBoxState(Metric.LEVEL, R.id.CheckBoxDisplayLevel);
        updateRadioEnabled(Metric.LEVEL, R.id.radio_level);

        loadCheckBoxState(Metric.DURATION, R.id.CheckBoxDisplayDuration);
        updateRadioEnabled(Metric.DURATION, R.id.radio_duration);

        loadCheckBoxState(Metric.TEMPERATURE, R.id.CheckBoxDisplayTemperature);
        updateRadioEnabled(Metric.TEMPERATURE, R.id.radio_temperature);

        loadCheckBoxState(Metric.TIME, R.id.CheckBoxDisplayTime);
        updateRadioEnabled(Metric.TIME, R.id.radio_time);

        loadCheckBoxState(Metric.VOLTAGE, R.id.CheckBoxDisplayVoltage);
        updateRadioEnabled(Metric.VOLTAGE, R.id.radio_voltage);
    }

    /**
     * Does nothing while a radio is selected. Otherwise it checks the radio of the first enabled
     * metric in Metric.values() order, which through radioListener also sets selectedButton. If no
     * metric is enabled, nothing is selected and the zoom buttons keep their state.
     */
    void selectDefaultRadio() {
        if (getSelectedRadio() == null) {
            for (Metric e : Metric.values()) {
                if (batteryConfig.isEnabled(e)) {
                    elementRadios[e.ordinal()].setChecked(true);
                    zoomInButton.setEnabled(batteryConfig.canIncrease(e));
                    zoomOutButton.setEnabled(batteryConfig.canDecrease(e));
                    return;
                }
            }
        }
    }

    public RadioButton getSelectedRadio() {
        return selectedButton;
    }

    /**
     * Finds the table row whose second child is the selected radio and maps the row's id to a
     * Metric. Returns null when nothing is selected or no row matches, and it relies on each row
     * keeping its radio at child index 1.
     */
    Metric getSelectedElement() {
        RadioButton selectedButton = getSelectedRadio();
        if (selectedButton != null) {
            for (int i=0; i<elementsTable.getChildCount(); i++) {
                TableRow row = (TableRow) elementsTable.getChildAt(i);
                if (row.getChildAt(1) == selectedButton) {
                    return rowToElement(row);
                }
            }
        }
        return null;
    }

    /**
     * Any row id not listed maps to null.
     */
    static Metric rowToElement(TableRow row) {
        Metric e;
        switch (row.getId()) {
            case R.id.rowVoltage: {
                e = Metric.VOLTAGE;
                break;
            }
            case R.id.rowTemperature: {
                e = Metric.TEMPERATURE;
                break;
            }
            case R.id.rowLevel: {
                e = Metric.LEVEL;
                break;
            }
            case R.id.rowDuration: {
                e = Metric.DURATION;
                break;
            }
            case R.id.rowTime: {
                e = Metric.TIME;
                break;
            }
            default: {
                e = null;
                break;
            }
        }
        return e;
    }

    /**
     * Detaches every row, then for each position i from 0 re-adds the row whose metric has order
     * i. Each row comes back only if getOrder gives it a value in 0..rowCount-1 that no other row
     * has; a row with no matching order is left out of the table. For example, with three rows
     * whose orders are 2, 0 and 1, pass 0 adds the second row, pass 1 the third and pass 2 the
     * first.
     */
    void reorderRows(BatteryConfig batteryConfig) {
        TableLayout tl = elementsTable;
        int rowCount = tl.getChildCount();
        TableRow[] rows = new TableRow[rowCount];
        for (int i=0; i<rowCount; i++) {
            // Always takes index 0 because each removal shifts the remaining rows down.
            rows[i] = (TableRow) tl.getChildAt(0);
            tl.removeViewAt(0);
        }
        for (int i=0; i<rowCount; i++) {
            for (int j=0; j<rowCount; j++) {
                TableRow row = rows[j];
                if (batteryConfig.getOrder(rowToElement(row)) == i) {
                    tl.addView(row);
                    break;
                }
            }
        }
        // Measures and lays out at once so the rows' new positions exist before the scroll
        // rectangle is built from them.
        tl.measure(tl.getWidth(), tl.getHeight());
        tl.layout(tl.getLeft(), tl.getTop(), tl.getRight(), tl.getBottom());
        RadioButton selectedRadio = getSelectedRadio();
        if (selectedRadio != null) {
            TableRow parent = ((TableRow)selectedRadio.getParent());
            Rect rect = new Rect(parent.getLeft(), parent.getTop(),
                    parent.getRight(), parent.getBottom());
            scrollView.requestChildRectangleOnScreen(tl, rect, false);
        }
    }

    /**
     * Assigns selectedButton directly as well, since setChecked on a radio that is already checked
     * does not run radioListener.
     */
    void selectRadio(Metric metric) {
        if (metric == null) {
            selectedButton = null;
        }
        else {
            RadioButton button = elementRadios[metric.ordinal()];
            button.setChecked(true);
            selectedButton = button;
        }
    }

    /**
     * The enabled state comes from the config's move checks for the selected metric, which is null
     * when nothing is selected.
     */
    void updateMoveButtons() {
        Metric selectedElement = getSelectedElement();
        moveUpButton.setEnabled(batteryConfig.canMoveDown(selectedElement));
        moveDownButton.setEnabled(batteryConfig.canMoveUp(selectedElement));
    }

}
