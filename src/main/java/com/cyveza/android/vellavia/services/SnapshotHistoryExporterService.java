/*
 * Exports every stored battery snapshot to a CSV file in the app's files directory, zips it,
 * deletes the CSV and posts a notification whose tap launches a send intent with the ZIP attached.
 * As an IntentService, its onHandleIntent runs on a worker thread, one request at a time. Snapshot
 * ids are read in chunks of 100, each chunk filled from the store's statistics and written row by
 * row after a header taken from the first snapshot. When the store has no snapshot ids, nothing is
 * written and no notification is posted.
 */
package com.cyveza.android.vellavia.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.snapshot.SnapshotStore;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;
import com.cyveza.android.vellavia.Formatter;

import app.battery.history.BatterySnapshot;

import zip.ZipArchiver;
import app.notification.NotificationHelper;

import timeline.VectorTimeline;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

@SuppressWarnings("deprecation")
public class SnapshotHistoryExporterService extends IntentService
{
	private static final String TAG = SnapshotHistoryExporterService.class.getSimpleName();
	private final String exportDirPath;
	private final File exportDir;
	/**
	 * Static, so the constructor can resolve the files directory before the service is attached to
	 * its own base context.
	 */
	private static Context appContext = ApplicationMain.getInstance();

	/**
	 * Wraps a send intent with the file exposed through a FileProvider content URI, whose
	 * authority has to match a provider declared in the manifest; failures are logged and shown as
	 * a toast, and null is returned.
	 */
	private PendingIntent createSendIntent(File file, String timestamp)
	{
		try
		{
			Uri uri;
			String filename = file.getName(); 
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_SUBJECT, filename);
			uri = FileProvider.getUriForFile(getApplicationContext(), "com.mideren.batterysnap", file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_TEXT, "Please find enclosed a BatterySnap export as an attached "
				+ "zipped csv file.");
			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, 
				intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			return pendingIntent;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Problem while creating send email intent", t);
			Toast.makeText(this, "Request failed try again: " + t.toString(), Toast.LENGTH_LONG).show();
		}
		return null;
	}

	public SnapshotHistoryExporterService()
	{
		super(TAG);
		exportDirPath = appContext.getFilesDir().getAbsolutePath();
		exportDir = new File(exportDirPath);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String exportFilename, exportFilePath = "";
		ApplicationMain app = ApplicationMain.getInstance();
		// Create directory if it's not already there
		if(!exportDir.exists())
		{
			boolean dirExists = exportDir.mkdirs();
			Log.d(TAG, "Export directory could be created : " + dirExists);
		}
		else
		{
			Log.d(TAG, "Export directory already exist");
		}
		Date currentDate = new Date();
		SnapshotStore snapStore = ApplicationMain.getBatteryStatus();
		int snaps[] = snapStore.getSummary().ids;
		// If there are snapshots
		if (snaps.length != 0)
		{
			String dateStr = Formatter.formatFileTimestamp(currentDate);
			// Write export CSV file
			exportFilename = "export-" + dateStr + ".csv";
			FileOutputStream fos;
			File file;
			// Stays empty if the canonical directory path cannot be resolved
			String exportDirPrefix = "";

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			try
			{
				String csvFileText;
				exportDirPrefix = exportDir.getCanonicalPath() + File.separator;
				exportFilePath = exportDirPrefix + exportFilename;
				file = new File(exportFilePath);
				// createNewFile returns false when a file with this name already exists, and then
				// no CSV is written.
				if(file.createNewFile())
				{
					fos = new FileOutputStream(file);
					BatterySnapshot snap = snapStore.getNextSnapshot(snaps[0]);
					csvFileText = snap.getHeader();
					fos.write(csvFileText.getBytes());
					// snapsLen is the last index: 250 ids give 249, and 249 / 100 + 1 = 3 chunks
					// covering indexes 0–99, 100–199 and 200–249.
					int snapsLen = snaps.length - 1;
					// Split up in chunks of 100
					int snapChunkSize = 100, numChunks = (snapsLen / snapChunkSize) + 1;
					for(int chunk = 0; chunk < numChunks; chunk++)
					{
						int chunkStart = chunk * snapChunkSize, chunkEnd = ((chunk + 1) * snapChunkSize) - 1;
						BatterySnapshot chunkSnap = null;
						VectorTimeline timeline = null;
						chunkEnd = Math.min(chunkEnd, snapsLen);
						// Statistics cover the ids after chunkStart up to chunkEnd, and the
						// chunk's first snapshot is then inserted at position 0; with a single id
						// there is nothing after it, so an empty timeline holds only that
						// snapshot.
						if((chunkStart + 1) < snaps.length)
						{
							timeline = 
								snapStore.getStatistics(snaps[chunkStart + 1], snaps[chunkEnd]);
						}
						else
							timeline = new VectorTimeline();
						chunkSnap = snapStore.getNextSnapshot(snaps[chunkStart]);
						timeline.insert(chunkSnap, 0);
						timeline.fillMissingTags();
						int exportedSnaps = timeline.size();
						for (int i = 0; i < exportedSnaps; i++) // for each snapshot, export to CSV
						{
							chunkSnap = (BatterySnapshot) timeline.getEntryAt(i);
							if(chunkSnap != null)
							{
								fos.write(chunkSnap.toCsv().getBytes());
							}
							else
							{
								Log.d(TAG, "Exported snapshot is null!!!");
							}
						}
					}
					fos.close();
				}
				else
					Log.e(TAG, "Could not export history file");
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Send export through notification
			String complete = getResources().getString(R.string.export_complete_title);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(ApplicationMain.getInstance(), "HistoryExport");
			exportFilename = "export-" + dateStr + ".zip";
			String zipFilePath = exportDirPrefix + exportFilename;
			// The ZIP takes the same directory and timestamp as the CSV, so the two names differ
			// only in extension.
			ZipArchiver archive = new ZipArchiver(zipFilePath);
			archive.addFile(exportFilePath);
			archive.create();
			// Delete CSV export now that we have the ZIP
			new File(exportFilePath).delete();
			builder.setContentIntent(createSendIntent(new File(zipFilePath), dateStr));
			NotificationHelper.createHistoryChannel(notificationManager);
			builder.setTicker(getResources().getString(R.string.export_complete_notification));
			builder.setSmallIcon(R.drawable.icon);
			builder.setContentTitle(complete);
			builder.setContentText(exportFilename);
			SharedPreferences lowLevelPrefs = app.getPreferences();
			// The notification sound reuses the high-level ringtone setting; with none stored, no
			// sound is set.
			String highLevelRingtone = lowLevelPrefs.getString("high_level_ringtone", null);
			if(highLevelRingtone != null)
				builder.setSound(Uri.parse(highLevelRingtone));
			// The fixed id 2 means each export notification replaces the previous one.
			notificationManager.notify(2, builder.build());
		}
	}
}
