/*
 * Text step of the style editor: three seek bars start from the style's text light, transparency
 * and saturation, and two checkboxes from its voltage and temperature display flags, each with a
 * listener given this activity. A button hands off to ImageConfigClickListener. setupLayout must
 * run first, so the style and the sample views exist before the controls read them.
 */
package com.cyveza.android.vellavia.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.cyveza.android.vellavia.R;

import unnamed.TextLightSeekListener;
import unnamed.TextTransparencySeekListener;
import unnamed.TextSaturationSeekListener;
import unnamed.ImageConfigClickListener;
import unnamed.VoltageCheckListener;
import unnamed.TemperatureCheckListener;

public class WidgetDetailedTextConfiguration extends WidgetDetailedConfiguration {
    static {
        @SuppressWarnings("unused")
        final String TAG = WidgetDetailedTextConfiguration.class.getSimpleName();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Stands in for super.onCreate and loads the style that every control below reads.
        setupLayout(savedInstanceState, R.layout.widget_detailed_text_configuration);

        final SeekBar textLightSeekBar = (SeekBar) findViewById(R.id.seek_bar_text_light);
        // Progress is set before the listener is attached, so the initial value does not fire
        // TextLightSeekListener.
        textLightSeekBar.setProgress(this.style.getTextLight());
        textLightSeekBar.setOnSeekBarChangeListener(new TextLightSeekListener(this));

        final SeekBar textTransparencySeekBar = (SeekBar) findViewById(R.id.seek_bar_text_transparency);
        textTransparencySeekBar.setProgress(this.style.getTextTransparency());
        textTransparencySeekBar.setOnSeekBarChangeListener(new TextTransparencySeekListener(this));

        final SeekBar textSaturationSeekBar = (SeekBar) findViewById(R.id.seek_bar_text_saturation);
        textSaturationSeekBar.setProgress(this.style.getTextSaturation());
        textSaturationSeekBar.setOnSeekBarChangeListener(new TextSaturationSeekListener(this));

        final Button previous = (Button) findViewById(R.id.ButtonImageConfiguration);
        previous.setOnClickListener(new ImageConfigClickListener(this));

        final CheckBox voltage = (CheckBox) findViewById(R.id.CheckBoxDisplayVoltage);
        // The checked state is set before the listener is attached, so restoring the stored flag
        // does not fire VoltageCheckListener.
        voltage.setChecked(this.style.isVoltageDisplayed());
        voltage.setOnCheckedChangeListener(new VoltageCheckListener(this));

        final CheckBox temperature = (CheckBox) findViewById(R.id.CheckBoxDisplayTemperature);
        temperature.setChecked(this.style.isTemperatureDisplayed());
        temperature.setOnCheckedChangeListener(new TemperatureCheckListener(this));

        // Both preview helpers run last, once every control shows the loaded style.
        refreshPreviews();
        applyPreviewSettings();
    }
}
