/*
 * Lists the CSV files found anywhere under the battery-snap directory on external storage and
 * returns the one the user taps. onCreate checks the storage state, creates the directory if it is
 * missing, gathers file names recursively through collectCsvFiles and sorts them
 * case-insensitively for the list adapter. Tapping an entry rebuilds its absolute path and
 * finishes with RESULT_OK, passing the path under Actions.fileNameExtra.
 */
package com.cyveza.android.vellavia.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveza.android.vellavia.Actions;
import com.cyveza.android.vellavia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileChooser extends ListActivity
{
    /**
     * Holds paths relative to snapshotDirectory; the adapter shows this same list, so list
     * positions index it directly.
     */
    private ArrayList fileNames;
    /**
     * The root of the search; it is set only when storage is usable, and both collectCsvFiles and
     * the click handler read it.
     */
    private File snapshotDirectory;

   static
    {
        //noinspection UnusedDeclaration
        String TAG = FileChooser.class.getSimpleName();
    }

   @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.filelister);

        // A fixed folder named battery-snap at the top of primary external storage.
        String filelistDirectoryPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "battery-snap";

        // Set the title
        setTitle(getString(R.string.app_name) + " > File chooser");

        // Collected CSV file names
        fileNames = new ArrayList();        

        TextView filelisterMessage = (TextView)findViewById(R.id.filelister_message);

        // Check external storage
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Removed, unmountable, unmounted or read-only storage shows the card error and leaves the
        // list empty; every other state is treated as readable and writable.
        if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTABLE) ||
                state.equals(Environment.MEDIA_UNMOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            // Something isn't right with the card, bail out
            mExternalStorageAvailable = false;
            mExternalStorageWriteable = false;
            filelisterMessage.setText(getString(R.string.sdcard_error));
        }
        else
        {
            // We can read and write the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;

            // Make sure the needed directories exist
            snapshotDirectory = new File(filelistDirectoryPath);
            // mkdirs returning false means the folder could not be created, and that failure is
            // reported together with its path.
            boolean snapshotDirectoryExisted = true;
            if (!snapshotDirectory.exists())
            {
                snapshotDirectoryExisted = snapshotDirectory.mkdirs();
            }
            if(!snapshotDirectoryExisted)
            {
                filelisterMessage.setText(getString(R.string.directory_error, filelistDirectoryPath));
                mExternalStorageAvailable = false;
            }
        }

        // Returning here sets no adapter, so only the message is shown.
        if(!mExternalStorageAvailable || !mExternalStorageWriteable)
        {
            return;
        }

        // We can start the file list
        collectCsvFiles(snapshotDirectory);
        // The sort ignores case, so "B.csv" falls between "a.csv" and "c.csv".
        Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);

        // Add the array adapter
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames));
    }

    /**
     * Walks the tree depth-first and adds each file whose name ends in .csv.
     */
    private void collectCsvFiles(final File dirOrFile)
    {
        if (dirOrFile.isDirectory())
        {
            // Subdirectories are searched too; names are kept relative to the snapshot directory.
            // Unreadable directories are skipped.
            File[] children = dirOrFile.listFiles();
            if (children == null)
            {
                return;
            }
            for (File child : children)
            {
                collectCsvFiles(child);
            }
        }
        else
        {
            String fname = dirOrFile.getName();
            // The regex must match the whole name and is case-sensitive: "log.csv" matches, while
            // "log.CSV" and "log.csv.bak" do not.
            if (fname.matches(".*[.]csv"))
            {
                // Removes the root path and its separator: with the root /sdcard/battery-snap, the
                // path /sdcard/battery-snap/old/a.csv becomes old/a.csv.
                fileNames.add(dirOrFile.getPath().substring(snapshotDirectory.getPath().length() + 1));
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The path is rebuilt from the top directory and the stored relative name.
        File f = new File(snapshotDirectory + "/" + fileNames.get(position));
        Intent i = new Intent();
        // The absolute path is handed back to the calling activity under the shared extra key.
        i.putExtra(Actions.fileNameExtra, f.getAbsolutePath());
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
