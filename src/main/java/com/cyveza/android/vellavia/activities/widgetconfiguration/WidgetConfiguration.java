/*
 * Lists every widget style from a resource array as a table row with a rendered preview, and
 * returns the picked style to the caller as an OK result that points at
 * WidgetDetailedTextConfiguration. Previews are drawn from a fixed, synthetic battery status whose
 * charge percent comes from the shared static proof level, which other configuration screens read
 * and change. A picked style, whether tapped here or returned from the external extra-styles
 * activity, is also written as the name of the current WidgetConfigHolder config.
 */
package com.cyveza.android.vellavia.activities.widgetconfiguration;

import app.progress.WidgetConfigHolder;
import app.battery.history.BatterySnapshot;
import app.battery.history.BatteryStatus;
import app.norlario.BatteryConfig;
import app.norlario.WidgetBitmaps;
import app.ui.BaseActivity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivityGetXtra;
import com.cyveza.android.vellavia.activities.preferences.Preferences;

public class WidgetConfiguration extends BaseActivity {
	@SuppressWarnings("hiding")
	public static final String TAG = WidgetConfiguration.class.getSimpleName();
	/**
	 * Charge percent shown in every preview; a slider in WidgetDetailedImageConfiguration writes
	 * it, so previews rendered later follow that value.
	 */
	static int proofLevel = 70;
	
	public static BatteryStatus getPreviewSettings() {
		return previewSettings;
	}

	public static int getProofLevel() {
		return proofLevel;
	}
	
	public static void setProofLevel(int percent) {
		proofLevel = percent;
	}

	/**
	 * Fake status fed to WidgetBitmaps.renderBitmap: charging, fixed voltage, temperature and time
	 * values, no snapshot, and flagged synthetic; only the percent varies, read from proofLevel on
	 * each call.
	 */
	private static final BatteryStatus previewSettings = new BatteryStatus() {
		@Override
		public int getPercent() {
			return proofLevel;
		}
		@Override
		public BatterySnapshot getSnapshot() { return null; }
		@Override
		public int getStatusCode() {
			return BatteryManager.BATTERY_STATUS_CHARGING;
		}
		@Override
		public short getVoltage() {
			return 3456;
		}
		@Override
		public short getTemperature() {
			return 234;
		}
		@Override
		public long getTimeRemaining() {
			return 65879996;
		}
		@Override
		public long getTimeToFull() {
			return 65879996;
		}
		@Override
		public boolean isSynthetic() { return true; }
	};
	
	public WidgetConfiguration() {
		super(TAG);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	// Customization via pro app
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
      // Request code 1 is the one used when the external extra-styles activity is launched below;
      // any other code or a non-OK result leaves this screen open.
      if (requestCode == 1) {
         if( resultCode == RESULT_OK) {
        	 String configString = extras.getStringExtra("com.cyveza.bsnap.common.APPWIDGET_STYLE");
        	 WidgetConfigHolder cfgHolder = WidgetConfigHolder.getCurrent();
        	 // The returned style string is parsed into a BatteryConfig only to take its name.
        	 cfgHolder.getConfig().setName(new BatteryConfig(configString).getName());
        	 Intent result = new Intent(this, WidgetDetailedTextConfiguration.class);
        	 setResult(RESULT_OK, result);
        	 finish();
        }
     }
  }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving the screen without a choice reports cancellation to the
		// caller.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_configuration);
		final TableLayout table = (TableLayout) findViewById(R.id.widget_styles);
		final String styles[] = getResources().getStringArray(R.array.widget_design_value_list);
		LayoutInflater inflater = ApplicationMain.getInstance().getLayoutInflater();
		float density = app.getDisplayMetrics().density;
		// One config is reused for all rows; each style's parameters are applied just before that
		// row's preview is rendered.
		final BatteryConfig config = new BatteryConfig();
		for (final String style: styles) {
			config.applyParams(style);
			Bitmap bm = WidgetBitmaps.renderBitmap(getPreviewSettings(), config);
			TableRow rowView = (TableRow) inflater.inflate(R.layout.widget_configuration_row, null);
			ImageView img = (ImageView) rowView.findViewById(R.id.WidgetSmallPreview);
			img.setImageBitmap(bm);
			TextView txt = (TextView) rowView.findViewById(R.id.WidgetSmallPreviewLabel);
			txt.setPadding(0, 0, (int) (8), 0);
			txt.setText(Preferences.widgetDesignDisplay(style));
			table.addView(rowView);
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent result = new Intent(getApplicationContext(), WidgetDetailedTextConfiguration.class);
					// The clicked row's style travels both as this extra and as the holder
					// config's name.
					result.putExtra("com.cyveza.bsnap.common.APPWIDGET_STYLE", style);
					WidgetConfigHolder cfgHolder = WidgetConfigHolder.getCurrent();
					cfgHolder.getConfig().setName(style);
					setResult(RESULT_OK, result);
					finish();
				}
			});
		}
		// Check if pro customization available
		Button buttonXtra = (Button) findViewById(R.id.ButtonXtraWidgets);
		buttonXtra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // If binding fails, the user is sent to ActivityGetXtra instead; when it succeeds
		        // the external activity is launched for a result and the service is unbound
		        // straight away, as nothing else here uses it.
		        boolean xtraPresent = app.bindXtraService();
		        if (xtraPresent) {
		            Intent xtraIntent = new Intent("android.intent.action.MAIN");
		            xtraIntent.setComponent(new ComponentName("com.cyveza.bsnapxtra", "com.cyveza.bsnapxtra.activities.AZodiac"));
		            startActivityForResult(xtraIntent, 1);
		    		app.unbindXtraService();
		        } else {
		        	startXtraActivity();
		        }
			}
			private void startXtraActivity() {
	        	Intent intentXtra = new Intent(WidgetConfiguration.this, ActivityGetXtra.class);
	        	startActivity(intentXtra);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
