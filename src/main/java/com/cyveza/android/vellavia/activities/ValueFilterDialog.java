/*
 * Dialog listing every detail row of the owning ActivityDetailsInstant with a checkbox, checked
 * when the row's name is not in the activity's hidden set. Toggling a box adds or removes that
 * name in the set and asks the activity to reset its view, and tapping the table dismisses. The
 * set and the row list are read in onCreate, so the listener relies on onCreate having run.
 */
package com.cyveza.android.vellavia.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyveza.android.vellavia.R;

import java.util.TreeSet;

public class ValueFilterDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
	private ActivityDetailsInstant activity;
	private TreeSet hiddenDetails;
	private ActivityDetailsInstant.DetailRow[] details; 

	private static CharSequence labelOf(Context context,
			ActivityDetailsInstant.DetailRow d) {
		// A labelRes of -1 means the row has no string resource and shows its key; other rows show
		// the resource text.
		if (d.labelRes == -1) {
			return d.key;
		}
		else {
			return context.getResources().getText(d.labelRes);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each checkbox sits in a row whose first child is the name view tagged with the detail
		// name, the row name the activity hides and saves.
		TableRow row = (TableRow) buttonView.getParent();
		TextView valueName = (TextView) ((row.getChildAt(0)));
		String key = (String) valueName.getTag();
		// Checked means shown, so the name leaves the hidden set; unchecked adds it, and the
		// TreeSet keeps one copy however often it is toggled.
		if (isChecked) {
			hiddenDetails.remove(key);
		}
		else {
			hiddenDetails.add(key);
		}
		activity.resetView();
	}

	protected ValueFilterDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_value_filter);
		setTitle(R.string.choose_displayed_details);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 40, 40)));	
		
		activity = (ActivityDetailsInstant) getOwnerActivity();
		
		hiddenDetails = activity.getHiddenRows();
		details = activity.getAllRows();
		
		TableLayout table = (TableLayout) findViewById(R.id.valuesTable);
		Context context = getContext();
		for (ActivityDetailsInstant.DetailRow detailRow : details) {
			TableRow row = new TableRow(context);

			TextView valueName = new TextView(context);
			valueName.setText(labelOf(context, detailRow));
			// The tag holds the name rather than the displayed label, so onCheckedChanged can find
			// the set entry from the row.
			valueName.setTag(detailRow.name);
			valueName.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(valueName);

			CheckBox stateView = new CheckBox(context);
			// The checked state is set before the listener is attached, so building the rows does
			// not change the set.
			stateView.setChecked(! hiddenDetails.contains(detailRow.name));
			stateView.setOnCheckedChangeListener(this);
			stateView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			row.addView(stateView);

			table.addView(row);
		}

		table.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
