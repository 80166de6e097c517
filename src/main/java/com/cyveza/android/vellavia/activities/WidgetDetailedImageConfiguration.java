/*
 * Image step of the style editor: three seek bars start from the style's image light, transparency
 * and saturation, each with a listener given this activity, and a button hands off to
 * TextConfigClickListener. setupLayout must run first, so the style and sample views exist before
 * the bars read them.
 */
package com.cyveza.android.vellavia.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.SeekBar;

import com.cyveza.android.vellavia.R;

import unnamed.ImageLightSeekListener;
import unnamed.ImageTransparencySeekListener;
import unnamed.ImageSaturationSeekListener;
import unnamed.TextConfigClickListener;

public class WidgetDetailedImageConfiguration extends WidgetDetailedConfiguration {
    static {
        @SuppressWarnings("unused")
        final String TAG = WidgetDetailedImageConfiguration.class.getSimpleName();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setupLayout(savedInstanceState, R.layout.widget_detailed_image_configuration);

        final SeekBar imageLightSeekBar = (SeekBar) findViewById(R.id.seek_bar_image_light);
        // Progress is set before the listener is attached, so the initial value does not fire
        // ImageLightSeekListener.
        imageLightSeekBar.setProgress(this.style.getImageLight());
        imageLightSeekBar.setOnSeekBarChangeListener(new ImageLightSeekListener(this));

        final SeekBar imageTransparencySeekBar = (SeekBar) findViewById(R.id.seek_bar_image_transparency);
        imageTransparencySeekBar.setProgress(this.style.getImageTransparency());
        imageTransparencySeekBar.setOnSeekBarChangeListener(new ImageTransparencySeekListener(this));

        final SeekBar imageSaturationSeekBar = (SeekBar) findViewById(R.id.seek_bar_image_saturation);
        imageSaturationSeekBar.setProgress(this.style.getImageSaturation());
        imageSaturationSeekBar.setOnSeekBarChangeListener(new ImageSaturationSeekListener(this));

        final Button next = (Button) findViewById(R.id.ButtonTextConfiguration);
        next.setOnClickListener(new TextConfigClickListener(this));

        // Previews are drawn once the controls are set, from the style as loaded.
        refreshPreviews();
        applyPreviewSettings();
    }
}
