/*
 * Detailed editor for image-style widgets, built on BaseWidgetConfiguration: five sliders read
 * their start values from the shared config and write changes back, calling refreshPreview after
 * each. One of them instead drives the static proof level in WidgetConfiguration, so it changes
 * the preview's charge percent rather than the style itself. The alternate button switches to the
 * text-style editor.
 */
package com.cyveza.android.vellavia.activities.widgetconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.cyveza.android.vellavia.R;

public class WidgetDetailedImageConfiguration extends BaseWidgetConfiguration {

	@Override
	protected void setupButtons() {
		Button buttonProPack = (Button) findViewById(R.id.ButtonAlternateConfiguration);
		buttonProPack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text editor is started before finishConfiguration runs, so the user moves
				// straight from one editor to the other.
				Intent intent = new Intent(WidgetDetailedImageConfiguration.this, WidgetDetailedTextConfiguration.class);
				startActivity(intent);
				finishConfiguration();
			} 
	    });
		buttonProPack.setText(getString(R.string.widget_text_style));
	}

	@Override
	protected void updateSeekBars() {
		SeekBar seekContrast = (SeekBar) findViewById(R.id.seek_bar_level_contrast);
		// The contrast slider is inverted: a level count of 20 shows as progress 80, and moving
		// the slider to 90 sets the count to 10.
		seekContrast.setProgress(100 - config.getLevelCount());
		SeekBar seekBarProof = (SeekBar) findViewById(R.id.seek_bar_level_proof);
		seekBarProof.setProgress(WidgetConfiguration.getProofLevel());

		SeekBar seekBarLightness = (SeekBar) findViewById(R.id.seek_bar_image_light);
		seekBarLightness.setProgress(config.getIdleLength());
		SeekBar seekBarTransparency = (SeekBar) findViewById(R.id.seek_bar_image_transparency);
		seekBarTransparency.setProgress(config.getIdleTotal());
		SeekBar seekBarSaturation = (SeekBar) findViewById(R.id.seek_bar_image_saturation);
		seekBarSaturation.setProgress(config.getIdleStart());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It receives the layout id, so the sliders looked up below can only be found after this
		// call.
		setupContent(savedInstanceState, R.layout.widget_detailed_image_configuration);
		
		SeekBar seekContrast = (SeekBar) findViewById(R.id.seek_bar_level_contrast);
		seekContrast.setProgress(100 - config.getLevelCount());
		seekContrast.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				config.setLevelCount(100 - progress);
				refreshPreview();
			}
		});
		proofSeekBar = (SeekBar) findViewById(R.id.seek_bar_level_proof);
		proofSeekBar.setProgress(WidgetConfiguration.getProofLevel());
		proofSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Changes only the preview percent read by WidgetConfiguration's synthetic battery
				// status, not the style config.
				WidgetConfiguration.setProofLevel(progress);
				refreshPreview();
			}
		});
		SeekBar seekBarLightness = (SeekBar) findViewById(R.id.seek_bar_image_light);
		seekBarLightness.setProgress(config.getIdleLength());
		seekBarLightness.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				config.setIdleLength(progress);
				refreshPreview();
			}
		});
		SeekBar seekBarTransparency = (SeekBar) findViewById(R.id.seek_bar_image_transparency);
		seekBarTransparency.setProgress(config.getIdleTotal());
		seekBarTransparency.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				config.setIdleTotal(progress);
				refreshPreview();
			}
		});
		SeekBar seekBarSaturation = (SeekBar) findViewById(R.id.seek_bar_image_saturation);
		seekBarSaturation.setProgress(config.getIdleStart());
		seekBarSaturation.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				config.setIdleStart(progress);
				refreshPreview();
			}
		});
		// The listeners ignore fromUser, so any progress change made here also flows back into
		// config and refreshes the preview.
		updateSeekBars();
	}

}
