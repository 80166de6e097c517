/*
 * Answers queries with a single-row cursor built from the current battery status, exposing only
 * the columns the caller names in its projection. The other provider operations do nothing and
 * report zero rows or null.
 */
package com.cyveza.android.vellavia.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.cyveza.android.vellavia.ApplicationMain;

import app.battery.history.BatteryStatus;

import java.util.ArrayList;

public class WidgetInfoProvider extends ContentProvider
{

	@Override
	public int delete(Uri uri, String arg1, String[] arg2)
	{
		return 0;
	}

	@Override
	public String getType(Uri arg0)
	{
		return null;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		BatteryStatus status = ApplicationMain.getInstance().getLevelHistory();
		ArrayList<String> cols = new ArrayList<>();
		ArrayList<Object> vals = new ArrayList<>();
		// Columns follow the projection's order and unknown names are skipped, so a projection of
		// level, foo, state yields a cursor with the columns level and state.
		for(String proj : projection)
		{
			if(proj.equals("remaining_duration"))
			{
				cols.add(proj);
				vals.add(status.getTimeRemaining());
			}
			else if(proj.equals("state"))
			{
				cols.add(proj);
				vals.add(status.getStatusCode());
			}
			else if(proj.equals("level"))
			{
				cols.add(proj);
				vals.add(status.getPercent());
			}
			else if(proj.equals("temperature"))
			{
				cols.add(proj);
				vals.add(status.getTemperature());
			}
			else if(proj.equals("voltage"))
			{
				cols.add(proj);
				vals.add(status.getVoltage());
			}
		}
		// Names and values are added in step, so the single row lines up with its columns; the 1
		// is only the initial row capacity.
		MatrixCursor mc = new MatrixCursor(cols.toArray(new String[cols.size()]), 1);
		mc.addRow(vals);
		return mc;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3)
	{
		return 0;
	}

}
