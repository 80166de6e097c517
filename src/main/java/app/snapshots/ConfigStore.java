/*
 * Reads the field maps and the latest snapshot id from the database on first use, keeps them under
 * the instance lock, and returns the same objects afterwards until invalidate or setLatestId
 * replaces them. The latest id comes from its special_values row; when that row is missing, it
 * falls back to the highest snapshot id the store reports. save writes the cached id back to that
 * row. The remaining accessors go straight to SqliteSnapshotStore or the battery status and cache
 * nothing.
 */
package app.snapshots;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.cyveza.android.vellavia.ApplicationMain;

import app.battery.history.BatterySnapshot;
import app.snapshot.SqliteSnapshotStore;

import java.util.TreeMap;

/**
 * Process-wide cache of the snapshot field names and ids (table snapshot_fields) and of the id of
 * the latest stored snapshot (kept in table special_values). The maps are handed out mutable:
 * SqliteSnapshotStore adds new fields to them in place. Methods taking a database run on the store's
 * thread; the others go through the store.
 */
public class ConfigStore
{
	private static final String latestIdCode = "latest_snapshot_id";
	private static ConfigStore instance;

	private TreeMap<String, Integer> nameToId;
	private SparseArray<String> idToName;
	/**
	 * Integer.MIN_VALUE is only a placeholder until the first load or set; latestIdLoaded, not
	 * this value, tells whether it is valid.
	 */
	private int latestId = Integer.MIN_VALUE;
	private boolean latestIdLoaded;

	public static synchronized ConfigStore getInstance()
	{
		// static synchronized locks on the class, so threads racing here still share one instance.
		if (instance == null)
			instance = new ConfigStore();
		return instance;
	}

	public synchronized TreeMap<String, Integer> getNameToIdMap(SQLiteDatabase db)
	{
		// Only the first call reads db; later calls return the cached map and ignore their
		// argument.
		if (nameToId == null)
			nameToId = SqliteSnapshotStore.loadFieldIds(db);
		return nameToId;
	}

	public synchronized SparseArray<String> getIdToNameMap(SQLiteDatabase db)
	{
		if (idToName == null)
			idToName = SqliteSnapshotStore.loadFieldNames(db);
		return idToName;
	}

	/**
	 * Drops the cached maps; the next call reads them again.
	 */
	public synchronized void invalidate()
	{
		// Both maps are cleared together, so they are reloaded from the same table state.
		nameToId = null;
		idToName = null;
	}

	public synchronized void setLatestId(int id)
	{
		latestId = id;
		// Setting the flag keeps getLatestId from replacing this value with the stored one.
		latestIdLoaded = true;
	}

	public synchronized int getLatestId(SQLiteDatabase db)
	{
		if (!latestIdLoaded)
		{
			final Cursor cursor = db.rawQuery("select value from special_values where code = ?",
					new String[] { latestIdCode });
			if (cursor.moveToFirst())
				latestId = cursor.getInt(0);
			else
				latestId = SqliteSnapshotStore.getInstance().readMaxSnapshotId(db);
			// The flag is set even after the fallback, so the database is read at most once until
			// the next setLatestId.
			cursor.close();
			latestIdLoaded = true;
		}
		return latestId;
	}

	/**
	 * Stores the latest id, on the calling thread.
	 */
	public void save()
	{
		final int id;
		// The id is copied under the lock and written outside it, so the database write never
		// holds the instance lock.
		synchronized (this)
		{
			// If nothing has been loaded or set yet, nothing is written, so the placeholder never
			// reaches the table.
			if (!latestIdLoaded)
				return;
			id = latestId;
		}
		final SQLiteDatabase db = ApplicationMain.getInstance().getDatabase();
		// Written under the same code that getLatestId looks up.
		db.execSQL("insert or replace into special_values (code, value) values (?, ?)",
				new Object[] { latestIdCode, id });
	}

	/**
	 * Field names to field ids, a copy read through the store.
	 */
	public TreeMap getFieldNames()
	{
		// Unlike getNameToIdMap, this result is not cached here.
		return SqliteSnapshotStore.getFieldIdMap();
	}

	public TreeMap getAll()
	{
		return getFieldNames();
	}

	/**
	 * Id of the newest snapshot taken at or before the time, Integer.MIN_VALUE if none.
	 */
	public int findIdForTime(long time)
	{
		return SqliteSnapshotStore.getInstance().getSnapshotIdBefore(time);
	}

	public static BatterySnapshot getReadingAt(int id)
	{
		return SqliteSnapshotStore.getSnapshotRootForId(id);
	}

	public int getCurrentId()
	{
		synchronized (this)
		{
			// Before any load or set, the battery status's last id is returned, and it is not
			// cached.
			if (latestIdLoaded)
				return latestId;
		}
		return ApplicationMain.getBatteryStatus().getLastSnapshotId();
	}
}
