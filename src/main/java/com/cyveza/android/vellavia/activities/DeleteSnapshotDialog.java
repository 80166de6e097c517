/*
 * Confirmation dialog for deleting the snapshot that the owning ActivityDetailsInstant is editing.
 * The message names that snapshot's index. OK deletes it from the charge status, drops the
 * screen's cached copy and redraws the rows, while Cancel only dismisses.
 */
package com.cyveza.android.vellavia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;

import vellavia.cache.SnapLoader;

public class DeleteSnapshotDialog extends AlertDialog {
	ActivityDetailsInstant activity;

	protected DeleteSnapshotDialog(Context context) {
		super(context);
		// Set here too: a host may prepare the dialog (updateMessage) before its onCreate runs.
		activity = (ActivityDetailsInstant) context;
	}

	/**
	 * Reads the index on each call, so calling it again before showing refreshes the text for a
	 * newly edited snapshot.
	 */
	void updateMessage() {
		String message = getContext().getString(R.string.delete_snapshot) + " "
				+ activity.getEditedIndex();
		setMessage(message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Rebinds to the owning activity; the button actions below all use whatever reference this
		// leaves.
		activity = (ActivityDetailsInstant) getOwnerActivity();
		updateMessage();

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationMain.getChargeStatus().deleteSnapshot(
						activity.getEditedIndex());
				// The loader's and the screen's copies go too, so the column shows no values.
				SnapLoader.getInstance().getCached(activity.getEditedIndex());
				activity.snapshotCache.remove(activity.getEditedIndex());
				activity.refreshRows(false, false);
			}
		};
		
		setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), okListener);

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		};

		setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), cancelListener);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 40, 40)));
		
		// The message and buttons are set before the superclass onCreate, which builds the alert's
		// views from them.
		super.onCreate(savedInstanceState);
	}
}
