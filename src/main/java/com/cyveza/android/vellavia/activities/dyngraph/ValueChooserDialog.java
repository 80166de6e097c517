/*
 * Radio-button dialog for choosing which battery metric the charts show. onCreate checks the
 * button for the application's current value type and drops the average and instant current and
 * power choices that the battery status does not report. It then wires a listener that stores the
 * picked metric, dismisses, and reopens or switches the owning screen. onStart re-checks the
 * current value with restoringSelection set, so that programmatic check is not taken as a user
 * choice.
 */
package com.cyveza.android.vellavia.activities.dyngraph;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.activities.ActivityChargeMap;

import battery.BatteryReading;
import battery.BatteryMetric;

public class ValueChooserDialog extends Dialog {
	private Class chartClass;
	private boolean restoringSelection;

	public ValueChooserDialog(Context context) {
		super(context);
	}

	/**
	 * Maps the application's value type to its radio button; for a type not listed here, nothing
	 * is checked.
	 */
	private void selectCurrentValue() {
		ApplicationMain app = ApplicationMain.getInstance();
		switch (app.getValueType()) {
		case LEVEL:
			((RadioButton) findViewById(R.id.level)).setChecked(true);
			break;
		case VOLTAGE:
			((RadioButton) findViewById(R.id.voltage)).setChecked(true);
			break;
		case TEMPERATURE:
			((RadioButton) findViewById(R.id.temp)).setChecked(true);
			break;
		case BURN_RATE:
			((RadioButton) findViewById(R.id.burn_rate)).setChecked(true);
			break;
		case CURRENT_AVG:
			((RadioButton) findViewById(R.id.current_avg)).setChecked(true);
			break;
		case POWER_AVG:
			((RadioButton) findViewById(R.id.power_avg)).setChecked(true);
			break;
		case CURRENT_NOW:
			((RadioButton) findViewById(R.id.current_now)).setChecked(true);
			break;
		case POWER_NOW:
			((RadioButton) findViewById(R.id.power_now)).setChecked(true);
			break;
		case AWAKE_RATIO:
			((RadioButton) findViewById(R.id.sleep_ratio)).setChecked(true);
			break;
		case LOCATION:
			((RadioButton) findViewById(R.id.location)).setChecked(true);
			break;
		}
	}
	
	/**
	 * Caches ActivityChargeMap as the map screen class. If loading it throws, the result stays
	 * null and is retried on the next call, and no activity's class matches it.
	 */
	Class getChartClass() {
		if (chartClass == null) {
			try {
				Class clazz = ActivityChargeMap.class;
				// touching a static field makes a missing class fail here
				int fake_just_to_have_code = ActivityChargeMap.historyLimit;
				this.chartClass = clazz;
			}
			catch (Throwable e) {
				this.chartClass = null;
			}
		}
		return chartClass;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_value_chooser);
		setTitle(R.string.choose_the_value);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 40, 40)));	
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.value_chooser);
		final Button okButton = (Button) findViewById(R.id.button_ok);

		selectCurrentValue();

		// Both the average current and average power buttons are removed when the average current
		// field is missing; the instant pair below follows the same rule with its own key.
		if (! ApplicationMain.getBatteryStatus().getFieldNames().containsKey(BatteryReading.currentAvgKey)) {
			View currentButton = findViewById(R.id.current_avg);
			RadioGroup parent = (RadioGroup) currentButton.getParent();
			parent.removeView(currentButton); 
			parent.removeView(findViewById(R.id.power_avg)); 
		}
		if (! ApplicationMain.getBatteryStatus().getFieldNames().containsKey(BatteryReading.currentNowKey)) {
			View currentButton = findViewById(R.id.current_now);
			RadioGroup parent = (RadioGroup) currentButton.getParent();
			parent.removeView(currentButton); 
			parent.removeView(findViewById(R.id.power_now)); 
		}
		
		final ApplicationMain app = ApplicationMain.getInstance();
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Set by onStart while it re-checks the stored value, so that check neither
				// changes the type nor closes the dialog.
				if (restoringSelection) {
					return;
				}
				switch (checkedId) {
				case R.id.level:
					app.setValueType(BatteryMetric.LEVEL);
					break;
				case R.id.voltage:
					app.setValueType(BatteryMetric.VOLTAGE);
					break;
				case R.id.temp:
					app.setValueType(BatteryMetric.TEMPERATURE);
					break;
				case R.id.burn_rate:
					app.setValueType(BatteryMetric.BURN_RATE);
					break;
				case R.id.current_avg:
					app.setValueType(BatteryMetric.CURRENT_AVG);
					break;
				case R.id.power_avg:
					app.setValueType(BatteryMetric.POWER_AVG);
					break;
				case R.id.current_now:
					app.setValueType(BatteryMetric.CURRENT_NOW);
					break;
				case R.id.power_now:
					app.setValueType(BatteryMetric.POWER_NOW);
					break;
				case R.id.sleep_ratio:
					app.setValueType(BatteryMetric.AWAKE_RATIO);
					break;
				case R.id.location:
					app.setValueType(BatteryMetric.LOCATION);
					break;
				}
				dismiss();

				// From the map screen, any choice opens the main activity, and the map finishes
				// unless location was picked. From any other screen, picking location opens the
				// main activity and finishes this one. Any other metric is applied in place
				// through switchValueType, which needs the owner to be a DynGraphActivity.
				Activity currentActivity = getOwnerActivity();
				Class currentClass = currentActivity.getClass();
				if (currentClass == getChartClass()) {
					ApplicationMain.openMainActivity(currentActivity, true);
					if (checkedId != R.id.location) {
						currentActivity.finish();
					}
				}
				else {
					if (checkedId == R.id.location) {
						ApplicationMain.openMainActivity(currentActivity, true);
						currentActivity.finish();
					}
					else {
						DynGraphActivity graphActivity = (DynGraphActivity) currentActivity;
						graphActivity.switchValueType();
					}
				}
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	protected void onStart() {
		restoringSelection = true;
		// The finally clears the flag even if a lookup or cast fails, so later user choices still
		// register.
		try {
			selectCurrentValue();
		}
		finally {
			restoringSelection = false;
		}
		super.onStart();
	}
}
