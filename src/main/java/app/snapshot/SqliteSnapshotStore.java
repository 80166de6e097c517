/*
 * Keeps battery readings in SQLite: each reading is a row in snapshots holding its times, plus
 * rows in snapshot_details that hold only the field values changed since the previous reading,
 * with field names mapped to ids through snapshot_fields and the name and id maps supplied by
 * ConfigStore. Every query runs inside a task object whose execute hands the work to one
 * background handler thread and returns its result. insertSnapshot diffs the new reading against
 * the newest stored one, writes only the changes, may open a sessions row and then tells the
 * registered listeners. Readers rebuild values by looking back to the latest stored row per field,
 * either with correlated queries or by walking detail rows grouped by id into timelines, and
 * pruning rewrites the cut-off snapshot in full before dropping older rows. The methods at the end
 * route SnapshotStore and SnapshotWriter calls onto these operations.
 */
package app.snapshot;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.cyveza.android.vellavia.ApplicationMain;

import app.battery.history.BatterySnapshot;
import app.battery.history.SnapshotRange;
import app.collect.WeakSet;
import app.ranges.Interval;
import app.pool.EntryPool;
import app.snapshot.DatabaseTasks.BooleanDbTask;
import app.snapshot.DatabaseTasks.IntDbTask;
import app.snapshot.DatabaseTasks.IntDbTask2;
import app.snapshot.DatabaseTasks.ObjectDbTask;
import app.snapshot.DatabaseTasks.TransactionObjectTask;
import app.snapshot.DatabaseTasks.ValidatedDbTask;
import app.snapshots.ConfigStore;
import vellavia.cache.Validator;
import battery.BatteryReading;
import battery.SampleBuffer;
import timeline.MutableTimeline;
import timeline.TimelineFactory;
import timeline.VectorTimeline;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class SqliteSnapshotStore implements SnapshotStore, SnapshotWriter {
	public static final String tag = SqliteSnapshotStore.class.getSimpleName();
	/**
	 * Iterated by notifySnapshotAdded and notifySnapshotRemoved, which skip null entries;
	 * addListener and removeListener are the only other users.
	 */
	private final WeakSet<SnapshotListener> listeners = new WeakSet<SnapshotListener>();
	/**
	 * Statements handed out here are kept across calls and rebound where they take parameters,
	 * which relies on every caller running on the single database thread.
	 */
	final StatementCache statements = new StatementCache();
	private static SqliteSnapshotStore instance;
	/**
	 * False until this store object has stored its first snapshot; only that first insert decides
	 * whether a sessions row is written.
	 */
	private boolean sessionOpened;
	/**
	 * Boxed Integer.MIN_VALUE meaning no snapshot; id lookups return it instead of null, and
	 * callers such as the count task and readSnapshotById compare against the same value.
	 */
	static final Integer noId = Integer.MIN_VALUE;


	/**
	 * Used by readSnapshotById, which already knows the id; snapshotColumns puts _id first so
	 * readRootFromCursor and readRoots can read columns 0 to 3 in this order.
	 */
	private static final String[] timeColumns = {"created_date", "up_time", "elapsed_time"};
	final static String[] snapshotColumns = {"_id", "created_date", "up_time", "elapsed_time"};
	/**
	 * Column order that readDetails reads as 0, 1 and 2.
	 */
	final static String[] detailColumns = {"snapshot_id", "snapshot_field_id", "value"};
	/**
	 * All database work runs on this single background thread, which keeps access serialized. The
	 * execute calls on these tasks hand work to it.
	 */
	private static final HandlerThread dbThread = new HandlerThread("bs_db");
	static final Handler dbHandler;
	static
	{
		// The thread must be started before getLooper, which returns null for a thread that is not
		// running; the handler built from it is shared by every task.
		dbThread.setPriority(Thread.NORM_PRIORITY - 2);
		dbThread.start();
		dbHandler = new Handler(dbThread.getLooper());
	}
	
	public SqliteSnapshotStore()
	{
		// These four parameterless tasks are built once per store and reused; tasks that need
		// arguments are created per call, since each anonymous class captures its arguments as
		// final fields.
		firstIdTask = new IntDbTask2("getFirstSnapshotId", dbHandler)
		{
			@Override
			int runWithDatabase(SQLiteDatabase db)
			{
				return readFirstSnapshotId(db);
			}
		};
		maxIdTask = new IntDbTask2("getMaxSnapshotId", dbHandler)
		{
			@Override
			int runWithDatabase(SQLiteDatabase db)
			{
				return readMaxSnapshotId(db);
			}
		};
		countTask = new IntDbTask2("getSnapshotCount", dbHandler)
		{
			@Override
			int runWithDatabase(SQLiteDatabase db)
			{
				// Snapshot ids are treated as contiguous: the count is max minus min plus one, so
				// gaps left by deleteSnapshot are still counted. Example: ids 5..9 give 1 + 9 - 5
				// = 5.
				int first = readFirstSnapshotId(db);
				// Integer.MIN_VALUE is the noId marker that readFirstSnapshotId returns when the
				// snapshots table has no rows.
				if (first == Integer.MIN_VALUE)
					return 0;
				else
					return 1 + readMaxSnapshotId(db) - first;
			}
		};
		// Loads the newest snapshot by created_date, not by id, with every known field filled in.
		latestTask = new ObjectDbTask<BatterySnapshot>("getSnapshotFullLatest", dbHandler)
		{
			@Override
			BatterySnapshot runWithDatabase(SQLiteDatabase db)
			{
				return readNewestSnapshot(db);
			}
		};
		
	}

	
	/**
	 * Null on an empty table: readFirstSnapshotId yields noId and readSnapshotById returns at
	 * once.
	 */
	BatterySnapshot readFirstSnapshotRoot(SQLiteDatabase db, boolean isPartial)
	{
		return readSnapshotById(db, readFirstSnapshotId(db), isPartial);
	}
	
	/**
	 * Newest snapshot whose created_date is at or before startTime, with every known field value
	 * looked up; null when no snapshot is that old, since loadSnapshotFields passes null through.
	 */
	BatterySnapshot readLatestRootBefore(SQLiteDatabase db, long startTime)
	{
		return loadSnapshotFields(db, readLatestBefore(db, startTime), null);
	}
	

	/**
	 * Runs readSnapshotAt on the database thread and returns its result, null when the id has no
	 * row.
	 */
	public BatterySnapshot getSnapshotAt(final int snapshotId)
	{
		return new ObjectDbTask<BatterySnapshot>("", dbHandler)
		{
			@Override
			BatterySnapshot runWithDatabase(SQLiteDatabase db)
			{
				return readSnapshotAt(db, snapshotId);
			}
		}.execute();
	}
	
	BatterySnapshot readSnapshotAt(SQLiteDatabase db, int snapshotId)
	{
		return readSnapshotWithFields(db, snapshotId, null); 
	}
	
	/**
	 * A null fieldIds loads every known field through readFieldsMap; an array marks the root
	 * partial and fills only the ids that have a name.
	 */
	BatterySnapshot readSnapshotWithFields(SQLiteDatabase db, int snapshotId, int[] fieldIds)
	{
		BatterySnapshot root = readSnapshotRoot(db, snapshotId, fieldIds != null);
		return loadSnapshotFields(db, root, fieldIds);
	}
	
	/**
	 * Also the baseline insertSnapshot compares against; it picks by created_date, so a snapshot
	 * with an older timestamp but a higher id is not the baseline.
	 */
	public BatterySnapshot readNewestSnapshot(SQLiteDatabase db)
	{
		return loadSnapshotFields(db, readNewestByCreated(db), null);
	}
	
	public BatterySnapshot getLatestSnapshot()
	{
		return latestTask.execute();
	}

	public Integer getSnapshotIdAfter(final long startTime)
	{
		return new ObjectDbTask<Integer>("getSnapshotIdAfter", dbHandler)
		{
			@Override
			Integer runWithDatabase(SQLiteDatabase db)
			{
				// simpleQueryForLong throws SQLiteDoneException when the statement finds no row,
				// which leaves noId; a found id is narrowed from long to int.
				SQLiteStatement statement = statements.idAtOrAfter(db);
				Integer result = noId;
				try
				{
					statement.bindLong(1, startTime);
					long value = statement.simpleQueryForLong();
					result = (int) value;
				}
				catch (SQLiteDoneException e)
				{
				}
				return result;
			}
		}.execute();
	}
	
	public Integer getSnapshotIdBefore(final long startTime)
	{
		return new ObjectDbTask<Integer>("getSnapshotIdBefore", dbHandler)
		{
			@Override
			Integer runWithDatabase(SQLiteDatabase db)
			{
				// Same pattern with the at-or-before statement: no row gives noId.
				SQLiteStatement statement = statements.idAtOrBefore(db);
				Integer result = noId;
				try
				{
					statement.bindLong(1, startTime);
					long value = statement.simpleQueryForLong();
					result = (int) value;
				}
				catch (SQLiteDoneException e)
				{
				}
				return result;
			}
		}.execute();
	}

	public DatabaseTasks.TaskResponse loadDetailValueAsync(final int fieldId,
			final String fieldName, final int snapshotId, Validator validator)
	{
		// The pooled key pairs the field name with the snapshot id and is passed with the
		// validator to the task; the value itself is looked up by fieldId through readFieldValue.
		final EntryPool pool = EntryPool.getInstance();
		final Object key = pool.obtain(fieldName, snapshotId);
		return new ValidatedDbTask<String>("", dbHandler, validator, key)
		{
			@Override
			String runWithDatabase(SQLiteDatabase db)
			{
				return readFieldValue(db, fieldId, snapshotId);
			}
		}.execute();
	}

	public static DatabaseTasks.TaskResponse loadSnapshotRootAsync(final int snapshotId, Validator validator)
	{
		// The boxed snapshot id is the key here; the result is a partial root carrying only its
		// times, with no field values.
		return new ValidatedDbTask<BatterySnapshot>("", dbHandler, validator, snapshotId)
		{
			@Override
			BatterySnapshot runWithDatabase(SQLiteDatabase db)
			{
				return readSnapshotRootById(db, snapshotId);
			}
		}.execute();
	}

	public InsertResult insertSnapshot(
			final BatterySnapshot snapshot)
	{
		// ConfigStore is fetched outside the task, but its maps are read inside it with the
		// database handle, and those shared map objects are mutated when new fields appear.
		final ConfigStore configStore = ConfigStore.getInstance();
		final InsertResult result = new TransactionObjectTask<InsertResult>("insertSnapshot", dbHandler)
		{
			@Override
			InsertResult runWithDatabase(SQLiteDatabase db)
			{
				final TreeMap<String, Integer> fieldNameIdMap = configStore.getNameToIdMap(db);
				final SparseArray<String> fieldIdNameMap = configStore.getIdToNameMap(db);
				final Set<String> keys = fieldNameIdMap.keySet();
				final TreeMap<String, String> oldValues = new TreeMap<String, String>();
				// This is null when the table is empty.
				final BatterySnapshot previousSnapshot = readNewestSnapshot(db);
				// Example: a stored level of 80 and a new level of 79 put level=79 into oldValues;
				// a new 80 is skipped, and a new null is skipped too, so a missing value leaves
				// the last stored one in force.
				for (String key : keys)
				{
					final String previous = previousSnapshot == null ? null : previousSnapshot.getProperty(key);
					final String current = snapshot.getProperty(key);
					// Only values that are new or have changed since the newest stored snapshot
					// are kept, so each detail row stores a change. Values for a snapshot are
					// rebuilt by looking back to earlier rows.
					if ((previous != null && !previous.equals(current) && current!=null)
							|| (previous == null && current != null))
					{
						oldValues.put(key, current);
					}
				}
				// Names new to the database are not in the key set walked above, so their values
				// are added from the set this call returns.
				final TreeSet<String> inserted = insertMissingFields(db, snapshot, fieldNameIdMap, fieldIdNameMap);
	
				for (String addedField : inserted)
					oldValues.put(addedField, snapshot.getProperty(addedField));
				
				// write a new snapshot only if a value changed or the up time went back
				if (oldValues.isEmpty() && previousSnapshot != null && snapshot.getUpTime() >= previousSnapshot.getUpTime()) 
					return null;
	
				// Reached when a value changed, when there was no previous snapshot, or when the
				// up time fell below the previous one, as after a restart, which writes a row even
				// with no changes.
				ContentValues values = new ContentValues();
				values.put("created_date", snapshot.getTimestamp());
				// The up_time column is filled from getElapsedTime and elapsed_time from
				// getUpTime, crossed over from the column names. Readers take column 2 as up time,
				// so any change has to be made on both sides.
				values.put("up_time", snapshot.getElapsedTime());
				values.put("elapsed_time", snapshot.getUpTime());
				// insertOrThrow makes a failed insert throw, which ends the surrounding
				// transaction task instead of carrying a -1 id forward.
				final int snapshotId = (int) db.insertOrThrow("snapshots", null, values);
				// The id is set on the caller's own object, which InsertResult and the listeners
				// then receive.
				snapshot.setId(snapshotId);
				
				Set<Map.Entry<String,String>> entrySet = oldValues.entrySet();
				
				//insert the new details entries
				int fieldId;
				String value;
				for (Map.Entry<String,String> entry : entrySet)
				{
					// Every key in oldValues is in fieldNameIdMap by now, either from the start or
					// added by insertMissingFields, so this unboxing always finds an id.
					fieldId = fieldNameIdMap.get(entry.getKey());
					value = entry.getValue();
					insertDetailRow(db, snapshotId, fieldId, value);
				}
	
	
				// is it a new session?
				if (!sessionOpened)
				{
					// Example: a previous up time of 5,000,000 and a new one of 120,000 add a
					// sessions row pointing at the new snapshot; an empty table does the same.
					if (previousSnapshot == null || previousSnapshot.getUpTime() > snapshot.getUpTime())
					{
						values = new ContentValues();
						values.put("snapshot_id", snapshotId);
						// The sessions row holds only the id of the session's first snapshot.
						db.insert("sessions", null, values);
					}
					sessionOpened = true;
				}
				return new InsertResult(snapshot, oldValues); // stuff added 
			}
		}.execute();
		
		// The cache invalidation, the latest id update and the listener notification run only
		// after the transaction task returns. Listeners therefore see only snapshots that were
		// committed.
		if (result == null)  // null means nothing new was stored
			return null;
	
		// Runs only for a stored snapshot: the cache is dropped, then the new id is recorded as
		// latest and saved.
		configStore.invalidate(); 
		final BatterySnapshot stored = result.snapshot;
		configStore.setLatestId(stored.getId());
		configStore.save();
		
		// Runs on the calling thread after execute has returned, not on the database thread.
		notifySnapshotAdded(stored);
		return result;
	}

	public void insertSnapshotDetail(final int snapshotId, final String key, final String value)
	{
		// Attaches one value to an existing snapshot, first creating a snapshot_fields row when
		// the name is new.
		new TransactionObjectTask<Void>("insertSnapshotDetail", dbHandler)
		{
			@Override
			Void runWithDatabase(SQLiteDatabase db)
			{
				final ConfigStore configService = ConfigStore.getInstance();
				final TreeMap<String, Integer> fieldNameIdMap = configService.getNameToIdMap(db);
				Integer fieldId = fieldNameIdMap.get(key);
				if (fieldId == null)
				{
					final SQLiteStatement statement = statements.insertFieldName(db);
					final SparseArray<String> fieldIdNameMap = configService.getIdToNameMap(db);
					statement.bindString(1, key);
					// executeInsert returns the new row id, which becomes the field id.
					fieldId = (int) statement.executeInsert();
					// The shared config maps are updated in place so later lookups in the same
					// process can see the new field id.
					fieldNameIdMap.put(key, fieldId);
					fieldIdNameMap.put(fieldId, key);
				}
				insertDetailRow(db, snapshotId, fieldId, value);
				
				// The cached config is dropped only when the detail belongs to the latest
				// snapshot, which is the one whose values are cached.
				int latest = configService.getLatestId(db);
				if (snapshotId == latest)
					configService.invalidate();
				return null;
			}
		}.execute();
	}

	/**
	 * Rebinds all three parameters of the one cached insert statement on each call; bindString
	 * requires a non-null value.
	 */
	void insertDetailRow(SQLiteDatabase db, final int snapshotId, int fieldId,
			String value)
	{
		final SQLiteStatement statement = statements.insertDetail(db);
		statement.bindLong(1, snapshotId);
		statement.bindLong(2, fieldId);
		statement.bindString(3, value);
		statement.executeInsert();
	}


	public void addListener(SnapshotListener listener)
	{
		this.listeners.add(listener);
	}


	protected void notifySnapshotAdded(BatterySnapshot snapshot)
	{
		for (SnapshotListener listener : this.listeners)
		{
			if (listener != null)
				listener.onSnapshotRecorded(snapshot);
		}
	}
	
	/**
	 * Tells listeners an id was removed; removeSnapshotsOlderThan is its caller here.
	 */
	protected void notifySnapshotRemoved(int snapshotId)
	{
		for (SnapshotListener l : this.listeners)
		{
			if (l != null)
				l.onSnapshotDeleted(snapshotId);
		}
	}
	
	/**
	 * Removes the snapshot's detail rows before its row in snapshots, both in one task; the id is
	 * bound as a decimal string argument.
	 */
	public void deleteSnapshot(final int snapshotId)
	{
		new TransactionObjectTask<Void>("deleteSnapshot",dbHandler)
		{
			@Override
			Void runWithDatabase(SQLiteDatabase db)
			{
				String[] args = {String.valueOf(snapshotId)};
				try
				{
					db.delete("snapshot_details", "snapshot_id = ?", args);
				}
				catch (SQLiteDoneException e)
				{
				}

				try
				{
					db.delete("snapshots", "_id = ?", args);
				}
				catch (SQLiteDoneException e)
				{
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returned by insertSnapshot: the stored snapshot with its new id, and the field values
	 * written for it keyed by name; when the table was empty that is every known field with a
	 * non-null value plus each new field.
	 */
	public static final class InsertResult
	{
		public final BatterySnapshot snapshot;
		public final TreeMap<String, String> fieldValues;

		InsertResult(
				BatterySnapshot snapshot,
				TreeMap<String, String> m)
		{
			this.snapshot = snapshot;
			this.fieldValues = m;
		}
	}

	private final IntDbTask2 firstIdTask;


	/**
	 * noId when the table is empty.
	 */
	public int getFirstSnapshotId()
	{
		return firstIdTask.execute();
	}

	
	public MutableTimeline readHistoryFromEnd(
			final SnapshotRange range, final MutableTimeline timeline)
	{
		return new ObjectDbTask<MutableTimeline>("readSnapshotHistoryFromEnd", dbHandler)
		{
			@Override
			MutableTimeline runWithDatabase(SQLiteDatabase db)
			{
				MutableTimeline mutableTimeline = null;
				// A new timeline is sized for the whole range, e.g. ids 10 to 19 give 1 + 19 - 10
				// = 10 entries; a given timeline is cleared and reused.
				if (timeline == null)
				{mutableTimeline = TimelineFactory.create(range.getLast() - range.getFirst() + 1);}
				else
				{
					timeline.clear();
					mutableTimeline = timeline;
				}

				if (readFirstSnapshotId(db) == Integer.MIN_VALUE)
					return mutableTimeline;

				// Range names are mapped to field ids and names without an id are skipped; the
				// array feeds the first full read and the hash set filters the rows after it.
				final String[] filterNames = range.getIds();
				final TIntHashSet filter;
				final int[] fields;
				if (filterNames != null)
				{
					fields = new int[filterNames.length];
					boolean gotNull = false; 
					final TreeMap<String, Integer> fieldNameIdMap = ConfigStore.getInstance().getNameToIdMap(db);
					int validCount = 0;
					Integer fieldId;
					for (String filterName : filterNames)
					{
						// gotNull is set but never read.
						if (!gotNull)
							gotNull = true;
						fieldId = fieldNameIdMap.get(filterName);
						if (fieldId != null) 
						{
							fields[validCount] = fieldId;
							validCount++;
						}
					}
					filter = new TIntHashSet(fields);
				}
				else
				{
					fields = null;
					filter = null;
				}

				final SparseArray<String> fieldIdNameMap = ConfigStore.getInstance().getIdToNameMap(db);

				// A null interval means nothing is read and the cleared or new timeline comes back
				// empty.
				final Interval start = range.getBestInterval();
				if (start != null)
				{
					final String[] detailArgs = new String[] {
							String.valueOf(start.getLow()),
							String.valueOf(start.getHigh()),
					};
					// Both bounds are inclusive; the join yields one row per stored field change,
					// grouped by ascending id, so ids without detail rows never appear.
					final Cursor cursor = db.rawQuery("select s._id,s.created_date,s.up_time,d.snapshot_field_id,d.value from snapshots s,snapshot_details d where s._id = d.snapshot_id and s._id >= ? and s._id <= ? order by s._id asc ", detailArgs);
					
					// without a filter every field of each record gets applied
					final boolean load_all = (filter == null ? true : false);
					// The first snapshot in the interval is read in full through
					// readSnapshotWithFields, so that it carries every value. The rows after it
					// hold only changes, which are applied on top of partial readings.
					if (cursor.moveToNext())
					{
						int current = cursor.getInt(0);
						int saved = current;
						BatteryReading snapshot = readSnapshotWithFields(db, current, fields);
						if (load_all)
							snapshot.resolveAll();
						mutableTimeline.addEntry(snapshot);
						boolean gotNewId = false;
						// This skips the remaining detail rows of the first snapshot, which have
						// already been loaded, and stops on the first row of the next id.
						while (!gotNewId && cursor.moveToNext())
						{
							current = cursor.getInt(0);
							if (current != saved)
								gotNewId = true;
							else
								gotNewId = false;
						}
						// Example: rows for ids 4, 4, 5, 6, 6 load 4 in full and skip its second
						// row, then one pass builds 5 from one row and stops on 6, and a last pass
						// builds 6 from two rows and ends the cursor.
						while (gotNewId)
						{
							// Times come from the current row; every row of one id carries the
							// same snapshot columns.
							final long now = cursor.getLong(1);
							final long volts = cursor.getLong(2);
							// Readings after the first hold only the fields stored at their own
							// id, not the full state.
							final BatteryReading tempSnapshot = new BatterySnapshot(current, now, volts, 0, load_all);
							int field_id = cursor.getInt(3); 
							if (filter == null || filter.contains(field_id))
							{
								String field_value = cursor.getString(4);
								tempSnapshot.applyProperty(fieldIdNameMap.get(field_id), field_value);
							}
							saved = current;
							// Rows are grouped by snapshot id. The loop ends on the first row of
							// the next id or at the end of the cursor, and the outer loop then
							// starts a reading from that row.
							while (true)
							{
								if (!cursor.moveToNext())
								{
									gotNewId = false;
									break;
								}
								current = cursor.getInt(0);
								if (current != saved)
								{
									gotNewId = true;
									break;
								}
								field_id = cursor.getInt(3);
								if (filter == null || filter.contains(field_id))
								{
									String field_value = cursor.getString(4);
									tempSnapshot.applyProperty(fieldIdNameMap.get(field_id), field_value);
								}
							}
							mutableTimeline.addEntry(tempSnapshot);
						}
						cursor.close();
					}
					// The interval is recorded as loaded even when the cursor is empty. In that
					// case the cursor is not closed.
					range.addInterval(start);
				}

				return mutableTimeline;
			}
		}.execute();
	}
	
	public BatterySnapshot getLastSnapshot()
	{
		return readLastSnapshot(false);
	}

	public MutableTimeline readHistoryFromStart(
			final SnapshotRange range)
	{
		return new ObjectDbTask<MutableTimeline>("readSnapshotHistoryFromStart", dbHandler)
		{
			@Override
			MutableTimeline
					runWithDatabase(SQLiteDatabase db)
			{
				// Sized for every id in the range, e.g. 1 + 19 - 10 = 10 for ids 10 to 19.
				MutableTimeline mutableTimeline = TimelineFactory.create(1 + range.getLast() - range.getFirst());
				
				// An empty table returns the empty timeline; the root read for this check is
				// otherwise not used.
				if (readFirstSnapshotRoot(db, false) == null)
					return mutableTimeline;
				
				// complete snapshot
				int first = range.getFirst();
				// The first id of the range is loaded whole. The detail query that follows reads
				// the changes of the remaining snapshots of the range.
				BatteryReading snapshot = readSnapshotAt(db, first);
				// The range must start on an existing id, since readSnapshotAt returns null for a
				// missing row.
				snapshot.resolveAll();
				mutableTimeline.addEntry(snapshot);

				// details
				final int count = range.getExpectedCount();
				// The query uses _id > first, so the snapshot loaded whole above is not read
				// twice.
				if (count > 0)
				{
					final SparseArray<String> fieldNames = ConfigStore.getInstance().getIdToNameMap(db);
					Cursor cursor = db.rawQuery(
							"select s._id,s.created_date,s.up_time,d.snapshot_field_id,d.value from snapshots s,snapshot_details d where s._id = d.snapshot_id and s._id > ? and s._id <= ? order by s._id asc", new String[] { String.valueOf(first), String.valueOf(range.getLast()) });

					int currentId;
					int fieldId;
					long now;
					long volts;
					BatteryReading snapshotTemp = null;
					String fieldValue;
					int lastId = -1;
					while (cursor.moveToNext())
					{
						currentId = cursor.getInt(0);
						fieldId = cursor.getInt(3);
						fieldValue = cursor.getString(4);
						if (currentId != lastId)
						{
							now = cursor.getLong(1);
							volts = cursor.getLong(2);
							// The previous reading is added only when the id changes, and the last
							// one is added after the loop, so each id appears once.
							if (snapshotTemp != null)
							{
								final BatteryReading temp = snapshotTemp;
								mutableTimeline.addEntry(temp);
							}
							// Example: rows for ids 11, 11, 12 give reading 11 two fields, added
							// when 12 arrives; reading 12 is added after the loop.
							snapshotTemp = new BatterySnapshot(currentId, now, volts, 0);
							lastId = currentId;
						}
						// Each row applies one field change to the reading being built.
						snapshotTemp.applyProperty(fieldNames.get(fieldId), fieldValue);
					}
					cursor.close();
					if (snapshotTemp != null)
						mutableTimeline.addEntry(snapshotTemp);
				}
				return mutableTimeline;
			}
		}.execute();
	}

	/**
	 * Reads the smallest id through the cached statement and narrows it to int.
	 */
	int readFirstSnapshotId(SQLiteDatabase db)
	{
		SQLiteStatement statement = statements.minId(db);
		// noId is returned when the query finds no row.
		int _id = noId;
		try
		{
			long temp = statement.simpleQueryForLong();
			_id = (int) temp; 
		}
		catch (SQLiteDoneException e)
		{
			// table was empty
		}
		return _id;
	}

	/**
	 * Same pattern for the largest id, also noId on an empty table.
	 */
	public int readMaxSnapshotId(SQLiteDatabase db)
	{
		int _id;
		SQLiteStatement statement = statements.maxId(db);		
		try
		{
			_id = (int) statement.simpleQueryForLong();
		}
		catch (SQLiteDoneException e)
		{
			// table was empty
			_id = noId;
		}
		return _id;
	}

	/**
	 * Newest root by _id, carrying times only and no field values.
	 */
	static BatterySnapshot readLatestSnapshot(SQLiteDatabase db)
	{
		return readNewestRoot(db);
	}

	/**
	 * partial true loads the reduced field set of readSnapshotById; an empty table gives null
	 * through noId.
	 */
	public BatterySnapshot readLastSnapshot(final boolean partial)
	{
		return new ObjectDbTask<BatterySnapshot>("getLastSnaphot", dbHandler)
		{
			@Override
			BatterySnapshot runWithDatabase(SQLiteDatabase db)
			{
				return readSnapshotById(db, readMaxSnapshotId(db), partial);
			}
		}.execute();
	}
	
	public void removeListener(SnapshotListener l)
	{
		this.listeners.remove(l);
	}
	
	/**
	 * Counterpart of the look-back in readFieldValue, binding snapshot id then field id; no row
	 * gives null.
	 */
	private String readStoredValue(SQLiteDatabase database, int fieldId, int snapshotId)
	{
		SQLiteStatement detailStatement = statements.valueAtOrAfter(database);
		detailStatement.bindLong(1, snapshotId);
		detailStatement.bindLong(2, fieldId);
		String result;
		try
		{
			result = detailStatement.simpleQueryForString();
		}
		catch (SQLiteDoneException e)
		{
			result = null;
		}
		return result;
	}

	String readFieldValue(SQLiteDatabase db, int fieldId, int snapshotId)
	{
		// The newest value stored at or before this snapshot is looked up first, because details
		// hold only changes. readStoredValue looks at or after this snapshot as a fallback, for
		// fields first recorded later.
		SQLiteStatement statement = statements.valueAtOrBefore(db);
		statement.bindLong(1, snapshotId);
		statement.bindLong(2, fieldId);
		String result = null;
		try
		{
			result = statement.simpleQueryForString();
		}
		catch (SQLiteDoneException e)
		{}
		if (result == null)
		{
			result = readStoredValue(db, fieldId, snapshotId);
		}
		return result;
	}

	/**
	 * Deletes every snapshot older than now minus duration seconds except the newest of them,
	 * which is kept as the new first snapshot; returns true only when such a snapshot was found.
	 */
	public boolean removeSnapshotsOlderThan(final long now, final int duration)
	{
		return new BooleanDbTask("removeSnapshotsOlderThan" ,dbHandler)
		{
			@Override
			boolean runWithDatabase(SQLiteDatabase db)
			{
				boolean success = false;
				// duration is in seconds and is scaled to milliseconds for comparison with
				// created_date.
				long latestOrder = now - (1000L * duration);
				// The long factor avoids int overflow: two years is 62,208,000 seconds, or
				// 62,208,000,000 ms, beyond int range.
				String[] args = { Long.valueOf(latestOrder).toString() };
				// Highest id created before the cut-off; this is the snapshot that is kept.
				Cursor cursor = db.rawQuery("select _id from snapshots where created_date < ? order by _id desc limit 1", args);

				if (cursor.moveToFirst())
				{
					int snapshotId = cursor.getInt(0);
					// The cut-off snapshot is rewritten with the full state as of the cut-off, and
					// only after that is everything older deleted. The change-only details that
					// come after it then still resolve.
					BatteryReading latest = readLatestRootBefore(db, latestOrder);
					final Object[] array = {snapshotId};
					// Its own change rows go first, so the full-state rows written next do not sit
					// beside them.
					db.execSQL("delete from snapshot_details where snapshot_id = ?", array);
					final ConfigStore configStore = ConfigStore.getInstance();
					final TreeMap<String,Integer> fieldNameIdMap = configStore.getNameToIdMap(db);
					final Set<String> propertyKeys = latest.getPropertyKeys();
					Integer fieldId;
					String value;
					for(String propertyName : propertyKeys)
					{
						fieldId = fieldNameIdMap.get(propertyName);
						value = latest.getProperty(propertyName);
						insertDetailRow(db, snapshotId, fieldId, value);
					}
					// Rows are deleted with a lower id than the kept snapshot, not by date. This
					// relies on ids rising with created_date.
					db.execSQL("delete from snapshot_details where snapshot_id < ?" , array);
					db.execSQL("delete from snapshots where _id < ?", array);
					// Listeners get the id just below the kept one, and are told on the database
					// thread before the task returns.
					notifySnapshotRemoved(snapshotId - 1);
					ApplicationMain.getInstance().clearCachedStatus();
					success = true;
				}
				// The cursor is closed on both paths, after the deletes when a cut-off was found.
				cursor.close();
				return success;
			}
		}.execute();
	}

	private final IntDbTask2 maxIdTask;


	public int getMaxSnapshotId()
	{
		return maxIdTask.execute();
	}

	private final IntDbTask2 countTask;


	public int getSnapshotCount()
	{
		return countTask.execute();
	}

	/**
	 * Maps the keep_duration preference to seconds; a missing or unknown value returns false and
	 * deletes nothing. Example: week passes 604,800 seconds, which becomes 604,800,000 ms.
	 */
	public boolean removeExpiredSnapshots(Date d)
	{
		final String duration = ApplicationMain.getInstance().getPreferences().getString("keep_duration", null);
		if ("day".equals(duration))
			return removeSnapshotsOlderThan(d.getTime(), 1 * 24 * 60 * 60);
		if ("week".equals(duration))
			return removeSnapshotsOlderThan(d.getTime(), 7 * 24 * 60 * 60);
		if ("month".equals(duration))
			return removeSnapshotsOlderThan(d.getTime(), 30 * 24 * 60 * 60);
		// A year is taken as 360 days. All these second counts fit in an int: 720 days is
		// 62,208,000 seconds.
		if ("year".equals(duration))
			return removeSnapshotsOlderThan(d.getTime(), 360 * 24 * 60 * 60);
		if ("six-months".equals(duration))
			return removeSnapshotsOlderThan(d.getTime(), 180 * 24 * 60 * 60);
		if ("two-years".equals(duration))
			return removeSnapshotsOlderThan(d.getTime(), 720 * 24 * 60 * 60);
		return false;
	}
	
	/**
	 * Walks the snapshot's names in sorted order, so new names get ids in name order; each new
	 * name is inserted and put into both shared maps before the caller writes detail rows that use
	 * its id.
	 */
	TreeSet<String> insertMissingFields(SQLiteDatabase db, BatterySnapshot snapshot,
			TreeMap<String, Integer> fieldNameIdMap, SparseArray<String> fieldIdNameMap)
	{
		final TreeSet<String> inserted = new TreeSet<String>();
		final Set<String> propertyKeys = snapshot.getPropertyKeys();
		final TreeSet<String> sorted = new TreeSet<String>(propertyKeys);
		final Set<String> existingKeys = fieldNameIdMap.keySet();
		
		for (String key : sorted)
		{
			if (!existingKeys.contains(key))
			{
				SQLiteStatement insertStatement = statements.insertFieldName(db);
				insertStatement.bindString(1, key);
				// executeInsert gives the new row id, used directly as the field id in both maps.
				int fieldId = (int) insertStatement.executeInsert();
				inserted.add(key);
				fieldNameIdMap.put(key, fieldId);
				fieldIdNameMap.put(fieldId, key);
			}
		}
		return inserted;
	}
	
	/**
	 * Partial root of the newest snapshot created at or before time; readLatestRootBefore then
	 * fills its fields.
	 */
	private static BatterySnapshot readLatestBefore(SQLiteDatabase db, long time)
	{
		Cursor cursor = db.query("snapshots", snapshotColumns, "created_date <= ?", new String[] { String.valueOf(time) }, null,
				null, "created_date desc", "1");
		BatterySnapshot result = readRoot(cursor);
		cursor.close();
		return result;
	}
	/**
	 * This lazy initialization has no synchronization, so it assumes it is first called from a
	 * single thread.
	 */
	public static SqliteSnapshotStore getInstance()
	{
		if (instance == null)
			instance = new SqliteSnapshotStore();
		return instance;
	}
	

	
	
	/**
	 * Holder for the ids returned by getSnapshotIds, in ascending order.
	 */
	public static class IdList
	{
		public int[] ids;

		public IdList(int[] ids)
		{
			super();
			this.ids = ids;
		}
	}
	
	/**
	 * Statically held tasks are created once on the shared database thread handler and reused for
	 * every call.
	 */
	private static final ObjectDbTask<IdList> snapshotIdsTask = new ObjectDbTask<IdList>(
			"getSnapshotIds", dbHandler)
	{
		@Override
		IdList runWithDatabase(SQLiteDatabase db)
		{
			final Cursor cursor = db.rawQuery("" +
					" select _id from snapshots order by _id asc", null);
			// getCount sizes the array up front, so ids[i] is the i-th smallest id; an empty table
			// gives an empty array.
			final int count = cursor.getCount();
			final int[] ids = new int[count];
			for (int index = 0; index < count; index++)
			{
				cursor.moveToNext();
				final int value = cursor.getInt(0);
				ids[index] = value;
			}
			cursor.close();
			final IdList result = new IdList(ids);
			return result;
		}
	};

	public static IdList getSnapshotIds()
	{
		return snapshotIdsTask.execute();
	}
	
	/**
	 * Ids of snapshots created more than duration seconds before the task runs, oldest first.
	 */
	public static ArrayList<Integer> getSnapshotsOlderThan(final long duration)
	{
		return new ObjectDbTask<ArrayList<Integer>>("getSnapshotOlderThanDuration", dbHandler)
		{
			@Override
			ArrayList<Integer> runWithDatabase(SQLiteDatabase db)
			{
				// The cut-off is fixed when the task runs on the database thread.
				final long time = System.currentTimeMillis() - (1000L * duration);

				final long finalTime = time;
				final Cursor cursor = db.rawQuery("select _id from snapshots where created_date < ? order by created_date asc", new String[] { Long.valueOf(finalTime)
						.toString() } );
				final ArrayList<Integer> ids = new ArrayList<Integer>();
				
				while (cursor.moveToNext())
				{
					ids.add(cursor.getInt(0));
				}
				
				cursor.close();
				return ids;
			}
		}.execute();
	}

	/**
	 * Partial root of the snapshot with the lowest id, or null on an empty table.
	 */
	private static final ObjectDbTask<BatterySnapshot> rootFirstTask = new ObjectDbTask<BatterySnapshot>(
			"getSnapshotRootFirst", dbHandler)
	{
		@Override
		BatterySnapshot runWithDatabase(SQLiteDatabase db)
		{
			final Cursor cursor = db.query("snapshots", snapshotColumns,
					null, null, null, null, "_id asc", "1");
			final BatterySnapshot result = readRoot(cursor);
			cursor.close();
			return result;
		}
	};
	
	static BatterySnapshot readRoot(Cursor cursor)
	{
		return readRootFromCursor(cursor, true);
	}
	
	/**
	 * Reads only the next row, in snapshotColumns order (id, created_date, up_time, elapsed_time);
	 * null when the cursor has no row. Callers here close the cursor.
	 */
	static BatterySnapshot readRootFromCursor(Cursor cursor, boolean isPartial)
	{
		BatterySnapshot snapshot = null;
		if (cursor.moveToNext())
		{
			int snapshotId = cursor.getInt(0);
			long now = cursor.getLong(1);
			long uptime = cursor.getLong(2);
			long elapsed = cursor.getLong(3);
			
			snapshot = new BatterySnapshot(snapshotId, now, uptime, elapsed, isPartial);
		}
		return snapshot;
	}

	/**
	 * Newest by _id, whereas readNewestByCreated orders by created_date; the two differ when
	 * timestamps do not rise with ids.
	 */
	private static BatterySnapshot readNewestRoot(SQLiteDatabase db)
	{
		Cursor cursor = db.query("snapshots", snapshotColumns, null, null,
				null, null, "_id desc", "1");
		BatterySnapshot result = readRoot(cursor);
		cursor.close();
		return result;
	}
	
	/**
	 * Runs readSnapshotRootById on the database thread; times only.
	 */
	public static BatterySnapshot getSnapshotRootForId(final int snapshotId)
	{
		return new ObjectDbTask<BatterySnapshot>("getSnaphotRootForId",dbHandler)
		{
			@Override
			BatterySnapshot runWithDatabase(SQLiteDatabase db)
			{
				return readSnapshotRootById(db, snapshotId);
			}
		}.execute();
	}

	/**
	 * Partial root with times only; null when the id has no row.
	 */
	public static BatterySnapshot readSnapshotRootById(SQLiteDatabase db, int snapshotId)
	{
		return readSnapshotRoot(db, snapshotId, true);
	}

	public static BatterySnapshot readSnapshotRoot(SQLiteDatabase db, int snapshotId, boolean isPartial)
	{
		Cursor cursor = db.query("snapshots", snapshotColumns, "_id=?", new String[] { String.valueOf(snapshotId) }, null,
				null, null, null);
		BatterySnapshot result = readRootFromCursor(cursor, isPartial);
		cursor.close();
		return result;
	}

	/**
	 * Newest by created_date rather than id; insertSnapshot's baseline comes through this path.
	 */
	private static BatterySnapshot readNewestByCreated(SQLiteDatabase db)
	{
		final Cursor cursor = db.query("snapshots", snapshotColumns, null,
				null, null, null, "created_date desc", "1");
		final BatterySnapshot result = readRoot(cursor);
		cursor.close();
		return result;
	}

	/**
	 * Returns the newest root by id through the shared static task.
	 */
	public static BatterySnapshot getLatestRoot()
	{
		return rootFirstByCreatedTask.execute();
	}

	private final ObjectDbTask<BatterySnapshot> latestTask;


	/**
	 * A null snapshot passes through unchanged.
	 */
	private BatterySnapshot loadSnapshotFields(SQLiteDatabase db,
			BatterySnapshot snapshot, int[] fieldIds)
	{
		if (snapshot != null)
		{
			if (fieldIds == null)
				snapshot.setProperties(readFieldsMap(db,snapshot.getId()));
			else
				fillFieldValues(db, snapshot, fieldIds);
		}
		return snapshot;
	}

	/**
	 * One readFieldValue per known field, each up to two queries, so the cost grows with the
	 * number of fields; fields with no stored value map to null.
	 */
	private TreeMap readFieldsMap(SQLiteDatabase db, int snapshot_id)
	{
		final TreeMap map = new TreeMap();
		final Set<Map.Entry<String, Integer>> fieldNamesSet = ConfigStore.getInstance().getNameToIdMap(db).entrySet();
		for (Map.Entry<String, Integer> fieldName : fieldNamesSet)
		{
			final Integer key = fieldName.getValue();
			map.put(fieldName.getKey(), readFieldValue(db, key, snapshot_id));
		}
		return map;
	}
	
	/**
	 * Ids without a name in the map are skipped; a named field with no stored value is applied as
	 * null.
	 */
	private void fillFieldValues(SQLiteDatabase db, BatteryReading snapshot, int[] fieldIds)
	{
		final int snapshot_id = snapshot.getId();
		for(int i=0; i<fieldIds.length; i++)
		{
			final SparseArray<String> fieldIdNameMap = ConfigStore.getInstance().getIdToNameMap(db);
			int currentId = fieldIds[i];
			String name = fieldIdNameMap.get(currentId);
			String value = null;
			if (name != null)
			{
				value = readFieldValue(db, currentId, snapshot_id);
				snapshot.applyProperty(name, value);
			}
		}
	}
	
	/**
	 * This reads the newest root by id, even though the task name says first.
	 */
	final private static ObjectDbTask<BatterySnapshot> rootFirstByCreatedTask = new ObjectDbTask<BatterySnapshot>("getSnapshotRootFirst", dbHandler)
	{	
		@Override
		BatterySnapshot runWithDatabase(SQLiteDatabase db)
		{
			return readLatestSnapshot(db);
		}
	};
	
	public BatterySnapshot getFirstSnapshotRoot()
	{
		return getFirstSnapshot(false);
	}
	
	/**
	 * Snapshot with the lowest id, its values rebuilt by readSnapshotById; getFirstSnapshotRoot
	 * asks for the full set.
	 */
	private BatterySnapshot getFirstSnapshot(final boolean isPartial)
	{
		return new ObjectDbTask<BatterySnapshot>("getFirstSnapshot", dbHandler)
		{
			@Override
			BatterySnapshot runWithDatabase(SQLiteDatabase db)
			{
				
				final BatterySnapshot result = readFirstSnapshotRoot(db, isPartial);
				return result;
			}
		}.execute();
	}

	/**
	 * Rebuilds a snapshot from change rows without the ConfigStore maps; the time columns and the
	 * detail rows come from two separate queries.
	 */
	static BatterySnapshot readSnapshotById(SQLiteDatabase db, int snapshotId,
			boolean isPartial)
	{
		BatterySnapshot result = null;
		// noId passes through as a null result without running a query.
		if (snapshotId == Integer.MIN_VALUE)
			return result;
		BatterySnapshot snapshot = null;
		// The id as a decimal string, bound into both the time query and the detail query.
		final String padded = String.valueOf(snapshotId);
		final Cursor cursor = db.query("snapshots", timeColumns, "_id=?", new String[]{
			padded
		},null, null, null);
		if (cursor.moveToNext())
		{
			final long now = cursor.getLong(0);
			final long uptime = cursor.getLong(1);
			final long elapsed = cursor.getLong(2);
			// The time cursor is closed before the detail query opens; the else branch closes it
			// when no row matched.
			cursor.close();

			snapshot = new BatterySnapshot(snapshotId, now, uptime, elapsed);
			final Cursor detailsCursor;
			// A partial read loads only the level, plugged, status and scale fields.
			if(isPartial)
			{
				detailsCursor = db.rawQuery(
						"select f.name, d.value from snapshot_fields f cross join snapshot_details d where d.snapshot_field_id = f._id and f.name in ('level', 'plugged', 'status', 'scale') and d.snapshot_id = (select max(d2.snapshot_id) from snapshot_details d2 where d2.snapshot_field_id = f._id and d2.snapshot_id <= ?)",
						new String[] { padded });
			}
			else
			{
				detailsCursor = db.rawQuery(
						"select f.name, d.value from snapshot_fields f cross join snapshot_details d where d.snapshot_field_id = f._id and d.snapshot_id = (select max(d2.snapshot_id) from snapshot_details d2 where d2.snapshot_field_id = f._id and d2.snapshot_id <= ?)",
						new String[] { padded });
			}

			// Each row is one field with the value from the greatest snapshot id at or before the
			// requested one that stored it. Example: level stored at 3 as 90 and at 7 as 85;
			// asking for 5 gives 90, asking for 7 gives 85.
			while (detailsCursor.moveToNext())
			{
				String fieldName = detailsCursor.getString(0);
				String fieldValue = detailsCursor.getString(1);
				snapshot.putProperty(fieldName, fieldValue);
			}
			detailsCursor.close();
			result = snapshot;
		}
		else
		{
			cursor.close();
		}
		
		return result;
	}

	public static LabeledRange[] getSnapshotDetails(final int firstSnapshotId,
			final int lastSnapshotId)
	{
		return new ObjectDbTask<LabeledRange[]>("getSnaphotRootForId", dbHandler)
		{
			@Override
			LabeledRange[] runWithDatabase(SQLiteDatabase db)
			{
				return readSnapshotDetails(db, firstSnapshotId, lastSnapshotId);
			}
		}.execute();
	}

	public static LabeledRange[] readSnapshotDetails(SQLiteDatabase db,
			final int firstSnapshotId, final int lastSnapshotId)
	{
		final Cursor cursor;
		// A negative bound leaves that side open: first -1 and last 50 select every detail row up
		// to id 50, and both negative select them all.
		if (firstSnapshotId < 0)
		{
			if (lastSnapshotId < 0)
			{
				cursor = db.query("snapshot_details", detailColumns, null, null, null, null, null, null);
			}
			else
			{
				cursor = db.query("snapshot_details", detailColumns, "snapshot_id <= ?",
						new String[] { String.valueOf(lastSnapshotId) }, null, null, null, null);
			}
		}
		else
		{
			if (lastSnapshotId < 0)
			{
				cursor = db.query("snapshot_details", detailColumns, "? <= snapshot_id",
						new String[] { String.valueOf(firstSnapshotId) }, null, null, null, null);
				}
			else
			{
				cursor = db.query("snapshot_details", detailColumns, "? <= snapshot_id and snapshot_id <= ?",
						new String[] { String.valueOf(firstSnapshotId), String.valueOf(lastSnapshotId) },
						null, null, null, null);
			}
		}
		
		// This is only a size hint for the list. When either bound is negative it may be zero or
		// less, and readDetails then uses 20.
		final int size = 1 + (lastSnapshotId - firstSnapshotId);
		final LabeledRange[] result = readDetails(cursor, size);
		cursor.close();
		return result;
	}

	/**
	 * Rows become LabeledRange(snapshotId, fieldId, value) in cursor order; the details queries
	 * set no order.
	 */
	static LabeledRange[] readDetails(Cursor cursor, int size)
	{
		if (size <= 0)
			size = 20;
		final ArrayList<LabeledRange> results = new ArrayList<LabeledRange>(size);
		while (cursor.moveToNext())
		{
			final int snapshotId = cursor.getInt(0);
			final int fieldId = cursor.getInt(1);
			final String value = cursor.getString(2);
			final LabeledRange range = new LabeledRange(snapshotId, fieldId, value);
			results.add(range);
		}
		final LabeledRange[] array = new LabeledRange[results.size()];
		results.toArray(array);
		return array;
	}

	public static BatterySnapshot[] getSnapshotRoots(final int firstSnapshotId,
			final int lastSnapshotId)
	{
		return new ObjectDbTask<BatterySnapshot[]>("getSnaphotRootForId", dbHandler)
		{
			@Override
			BatterySnapshot[] runWithDatabase(SQLiteDatabase db)
			{
				return readSnapshotRoots(db, firstSnapshotId, lastSnapshotId);
			}
		}.execute();
	}

	public static BatterySnapshot[] readSnapshotRoots(SQLiteDatabase db,
			final int firstSnapshotId, final int lastSnapshotId)
	{
		final Cursor cursor;
		// Same open-bound rules as readSnapshotDetails, ordered by ascending id and returning
		// roots without field values.
		if (firstSnapshotId < 0)
		{
			if (lastSnapshotId < 0)
			{
				cursor = db.query("snapshots", snapshotColumns, null, null, null, null, "_id asc", null);
			}
			else
			{
				cursor = db.query("snapshots", snapshotColumns, "_id <= ?",
						new String[] { String.valueOf(lastSnapshotId) }, null, null, "_id asc", null);
			}
		}
		else 
		{
			if (lastSnapshotId < 0)
			{
				cursor = db.query("snapshots", snapshotColumns, "? <= _id",
						new String[] { String.valueOf(firstSnapshotId) }, null, null, "_id asc", null);
			}
			else
			{
				cursor = db.query("snapshots", snapshotColumns, "? <= _id and _id <= ?",
						new String[] { String.valueOf(firstSnapshotId), String.valueOf(lastSnapshotId) },
						null, null, "_id asc", null);
			}
		}
		
		// Size hint only, as in readSnapshotDetails; readRoots falls back to 20 when it is not
		// positive.
		final int size = 1 + (lastSnapshotId - firstSnapshotId);
		final BatterySnapshot[] result = readRoots(cursor, size);
		cursor.close();
		return result;
	}

	static BatterySnapshot[] readRoots(Cursor cursor, int size)
	{
		if (size <= 0)
			size = 20;
		final ArrayList<BatterySnapshot> results = new ArrayList<BatterySnapshot>(size);
		while (cursor.moveToNext())
		{
			final int snapshotId = cursor.getInt(0);
			final long now = cursor.getLong(1);
			final long uptime = cursor.getLong(2);
			final long elapsed = cursor.getLong(3);
			final BatterySnapshot snapshot = new BatterySnapshot(snapshotId, now, uptime, elapsed, false);
			results.add(snapshot);
		}
		final BatterySnapshot[] array = new BatterySnapshot[results.size()];
		results.toArray(array);
		return array;
	}

	/**
	 * Both bounds are inclusive; each reading holds only the values stored at its own id, and ids
	 * without detail rows are left out by the join.
	 */
	public static VectorTimeline getSnapshotSequence(final int firstSnapshotId, final int lastSnapshotId)
	{
		return new ObjectDbTask<VectorTimeline>("getSnapshotSequence", dbHandler)
		{
			@Override
			VectorTimeline runWithDatabase(SQLiteDatabase db)
			{
				final VectorTimeline sequence = new VectorTimeline();
				final Cursor cursor = db.rawQuery("select s._id , s.created_date,s.up_time,s.elapsed_time,f.name,d.value from snapshots s,snapshot_fields f, snapshot_details d where s._id = d.snapshot_id and d.snapshot_field_id = f._id and s._id between ? and ? order by s._id asc",
						new String[] { String.valueOf(firstSnapshotId), String.valueOf(lastSnapshotId) });
				BatteryReading snapshot = null;
				// lastId starts at -1 so the first row opens a reading.
				int lastId = -1;
				while (cursor.moveToNext())
				{
					final int snapshotId = cursor.getInt(0);
					final long now = cursor.getLong(1);
					final long uptime = cursor.getLong(2);
					final long elapsed = cursor.getLong(3);
					final String fieldName = cursor.getString(4);
					final String fieldValue = cursor.getString(5);
					if (snapshotId != lastId)
					{
						// A reading is appended when the next id starts, and the last one after
						// the loop.
						if (snapshot != null)
							sequence.append(snapshot);
						snapshot = new BatterySnapshot(snapshotId, now, uptime, elapsed);
						lastId = snapshotId;
					}
					snapshot.putProperty(fieldName, fieldValue);
				}
				if (snapshot != null)
					sequence.append(snapshot);
				cursor.close();
				return sequence;
			}
		}.execute();
	}

	/**
	 * created_date of each session's first snapshot at or after firstSnapshotId, in ascending id
	 * order.
	 */
	public static TLongArrayList getStartSessionTimes(final int firstSnapshotId)
	{
		return new ObjectDbTask<TLongArrayList>("getStartSessionTimes", dbHandler)
		{
			@Override
			TLongArrayList runWithDatabase(SQLiteDatabase db)
			{
				// The cursor here is not closed.
				final Cursor cursor = db.rawQuery("select created_date from sessions se ,snapshots sn where se.snapshot_id = sn._id and sn._id >= ? order by sn._id asc",
						new String[] { String.valueOf(firstSnapshotId) });
				final TLongArrayList times = new TLongArrayList();
				while (cursor.moveToNext())
				{
					times.add(cursor.getLong(0));
				}
				return times;
			}
		}.execute();
	}

	public static SparseArray getFieldNameMap()
	{
		return fieldNamesTask.execute();
	}

	private static final ObjectDbTask<SparseArray> fieldNamesTask = new ObjectDbTask<SparseArray>(
			"getFieldNamesFromIds", dbHandler)
	{
		@Override
		SparseArray runWithDatabase(SQLiteDatabase db)
		{
			final SparseArray result = loadFieldNames(db);
			return result;
		}
	};

	/**
	 * Reads id to name straight from snapshot_fields; loadFieldIds builds the reverse map from the
	 * same rows.
	 */
	public static SparseArray loadFieldNames(SQLiteDatabase db)
	{
		final SparseArray result = new SparseArray();
		Cursor cursor = db.query("snapshot_fields", new String[] {"_id", "name"}, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			result.put(id, name);
		}
		cursor.close();
		return result;
	}

	public static TreeMap getFieldIdMap()
	{
		return fieldIdsTask.execute();
	}

	private static final ObjectDbTask<TreeMap> fieldIdsTask = new ObjectDbTask<TreeMap>("getFieldIdsFromNames", dbHandler)
	{
		@Override
		TreeMap runWithDatabase(SQLiteDatabase db)
		{
			final TreeMap result = loadFieldIds(db);
			return result;
		}
	};
	
	public static TreeMap loadFieldIds(SQLiteDatabase db)
	{
		final TreeMap result = new TreeMap();
		Cursor cursor = db.query("snapshot_fields", new String[] {"_id", "name"}, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			result.put(name, id);
		}
		cursor.close();
		return result;
	}
	
	public static ArrayList<Integer> getSnapshotsAfterNow()
	{
		return new ObjectDbTask<ArrayList<Integer>>("getSnapshotOlderThanDuration",dbHandler)
		{
			@Override
			ArrayList<Integer> runWithDatabase(SQLiteDatabase db)
			{
				// The one-second margin keeps snapshots stamped in the current second out of the
				// result. Only snapshots dated in the future are returned.
				final long time = System.currentTimeMillis() + 1000L;
				final long finalTime = time;
				final Cursor cursor = db.rawQuery("select _id from snapshots where created_date > ? order by created_date asc", new String[] { Long.valueOf(finalTime).toString() } );
				final ArrayList<Integer> ids = new ArrayList<Integer>();
				while (cursor.moveToNext())
				{
					ids.add(cursor.getInt(0));
				}
				cursor.close();
				
				return ids;
			}
		}.execute();
	}
	/**
	 * Counts snapshots created strictly later than duration seconds before the task runs.
	 */
	public static int countSnapshotsYoungerThan(final long duration)
	{
		return new IntDbTask("getSnapshotYoungerThanDurationCount",dbHandler)
		{
			@Override
			int runWithDatabase(SQLiteDatabase db)
			{
				final long time = System.currentTimeMillis() - 1000L * duration;
				final long finalTime = time; 
				final Cursor cursor = db.rawQuery("select count(1) from snapshots where created_date > ?", new String[] { Long.valueOf(finalTime).toString() } );
				int value = 0;
				if (cursor.moveToNext())
					value = cursor.getInt(0);
				cursor.close();
				return value;
			}
		}.execute();
	}

	/**
	 * Runs every window on the database thread in one task; each window starts from the offset the
	 * previous one reports, the first from recent.
	 */
	public static SampleBuffer readLastGoodSequence(final int maxSamples, final byte forPlugged, final long recent)
	{
		return new ObjectDbTask<SampleBuffer>("readLastGoodSnapshotSequence",dbHandler)
		{
			@Override
			SampleBuffer runWithDatabase(SQLiteDatabase db)
			{
				final ConfigStore configStore = ConfigStore.getInstance();
				final TreeMap<String, Integer> map = configStore.getNameToIdMap(db);
				// These unboxings throw if the plugged or level field has never been recorded in
				// the field name map.
				final int pluggedField = map.get(BatteryReading.pluggedKey);
				final int remainingField = map.get(BatteryReading.levelKey);
				
				final SampleBuffer buffer = new SampleBuffer();
				long current = recent;
				// The buffer keeps merging older windows until it holds maxSamples samples or a
				// read finds no earlier matching snapshot and marks the buffer dirty. Each pass
				// starts from the offset of the previous window.
				while (buffer.size() < maxSamples && !buffer.isDirty())
				{
					final SampleBuffer temp = readSequenceAfter(forPlugged, current, db, pluggedField, remainingField);
					buffer.mergeFrom(temp);
					current = temp.getOffset();
				}
				
				return buffer;
			}
		}.execute();
	}
	
	/**
	 * uptime is compared with created_date to find the origin; the field ids and forPlugged are
	 * written into the SQL text as numbers.
	 */
	static SampleBuffer readSequenceAfter(byte forPlugged, long uptime, SQLiteDatabase db, int pluggedField, int remainingField)
	{
		Cursor cursor;
		// This finds the newest snapshot created before the given time whose plugged value equals
		// forPlugged. Later level samples are read from after that snapshot's id.
		String sql = "select s._id,s.created_date from snapshots s, snapshot_details d"
				+ " where d.snapshot_id=s._id and d.snapshot_field_id="
				+ pluggedField
				+ " and d.value="
				+ forPlugged
				+ " and created_date<" + uptime +" order by s._id desc limit 1";
		cursor = db.rawQuery(sql, null);
		int origin;
		long time;
		long begining;
		final SampleBuffer samples = new SampleBuffer();
		
		if (cursor.moveToFirst())
		{
			// origin is the id after which level rows are read; begining keeps its created_date.
			origin = cursor.getInt(0);
			begining = cursor.getLong(1);
			cursor.close();
		}
		else
		{
			cursor.close();
			samples.markDirty();
			return samples;
		}
		String sql_data = "select s._id,s.created_date, d.snapshot_field_id, d.value from snapshots s, snapshot_details d where d.snapshot_id=s._id and s._id >"
				+ origin
				+ " and d.snapshot_field_id in("
				+ pluggedField
				+ ","+remainingField+") order by s._id asc";
		// Only plugged and level rows after the origin, in ascending id order.
		cursor = db.rawQuery(sql_data, null);

		int snapshotCounter = 0;
		// remaining and nextTooLate hold the newest level and its time, stateRemaining and
		// previous the reading before it; -1 marks a level not yet seen.
		int remaining=-1;
		int lastSnapshotId=-1;
		int nextSnapshotId;
		long nextTooLate=0;
		long previous=0;
		long timeInState = 0;
		int stateRemaining = -1;
		int fieldValue;
		int fieldId;
		
		while (cursor.moveToNext())
		{
			nextSnapshotId = cursor.getInt(0);
			// Example: one level row each for snapshots A, B, C, D after the origin. On reaching D
			// the counter is 3, so B and C form a sample if their levels differ; the last pair at
			// the end of the cursor is never sampled but handed to setTiming.
			if (nextSnapshotId != lastSnapshotId)
			{
				// The first snapshots after the origin are skipped until the counter is above two,
				// so a sample is taken only once two level readings have been seen.
				if (snapshotCounter > 2)
				{
					if (remaining != stateRemaining)
					{
						// The time spent at the previous level is the gap between the two most
						// recent level readings, and the drop is the absolute change in level.
						// Example: level 80 at t=1000 and 79 at t=61000 give a sample of (60000,
						// 1).
						timeInState = (nextTooLate - previous);
						samples.addSample((int) timeInState, Math.abs(remaining - stateRemaining));
					}
				}
				snapshotCounter++;
				lastSnapshotId = nextSnapshotId;
			}
			fieldId = cursor.getInt(2);
			// A level row shifts the newest reading into the older slot before storing the new
			// one.
			if (fieldId == remainingField)
			{
				fieldValue = cursor.getInt(3);
				time = cursor.getLong(1);
				stateRemaining = remaining;
				remaining = fieldValue;
				previous = nextTooLate;
				nextTooLate = time;
			}
			else
			{
				// Any row that is not a level row ends the scan. The query returns only plugged
				// and level rows, ordered by id, so this stops the sequence at the first plugged
				// row after the origin.
				break;
			}
		}
		cursor.close();
		// begining is the origin snapshot's created_date; previous and stateRemaining describe the
		// older of the last two level readings.
		samples.setTiming(previous,stateRemaining,begining);
		return samples;
	}

	// SnapshotStore and SnapshotWriter, as their callers name the operations above.

	public MutableTimeline getChart(SnapshotRange range)
	{
		// Loads the whole range from its first id.
		return readHistoryFromStart(range);
	}

	public MutableTimeline updateChart(SnapshotRange range, MutableTimeline timeline)
	{
		// Loads one interval into the given timeline, which is cleared and reused.
		return readHistoryFromEnd(range, timeline);
	}

	public VectorTimeline getStatistics(int firstSnapshotId, int lastSnapshotId)
	{
		return getSnapshotSequence(firstSnapshotId, lastSnapshotId);
	}

	public TLongArrayList getHistogramBucket(int firstSnapshotId)
	{
		return getStartSessionTimes(firstSnapshotId);
	}

	public BatterySnapshot getSnapshotById(int id)
	{
		// Root only: times without field values.
		return getSnapshotRootForId(id);
	}

	public BatterySnapshot getFirstSnapshot()
	{
		return getFirstSnapshotRoot();
	}

	public int getLastSnapshotId()
	{
		return getMaxSnapshotId();
	}

	public int getIdBefore(long time)
	{
		return getSnapshotIdBefore(time);
	}

	public int getFirstIdSince(long time)
	{
		return getSnapshotIdAfter(time);
	}

	public IdList getSummary()
	{
		return getSnapshotIds();
	}

	public TreeMap getFieldNames()
	{
		return getFieldIdMap();
	}

	public ArrayList getSnapshotsSince(long seconds)
	{
		return getSnapshotsOlderThan(seconds);
	}

	public ArrayList getAllSessions()
	{
		return getSnapshotsAfterNow();
	}

	public BatterySnapshot getNewestSnapshot()
	{
		return getLatestSnapshot();
	}

	public BatterySnapshot getCurrentSnapshot()
	{
		return getLatestRoot();
	}

	public BatterySnapshot getNextSnapshot(int snapshotId)
	{
		return getSnapshotAt(snapshotId);
	}

	public DatabaseTasks.TaskResponse loadValidatedValue(int fieldId, String fieldName,
			int snapshotId, Validator validator)
	{
		return loadDetailValueAsync(fieldId, fieldName, snapshotId, validator);
	}

	public DatabaseTasks.TaskResponse loadValidatedField(int snapshotId, Validator validator)
	{
		return loadSnapshotRootAsync(snapshotId, validator);
	}

	public SampleBuffer getDetailSeries(int maxSamples, byte forPlugged, long recent)
	{
		return readLastGoodSequence(maxSamples, forPlugged, recent);
	}

	public int getSnapshotIdAtTime(long seconds)
	{
		return countSnapshotsYoungerThan(seconds);
	}

	public boolean hasSnapshotSince(Date now)
	{
		return removeExpiredSnapshots(now);
	}

	public InsertResult saveSnapshot(BatterySnapshot snapshot)
	{
		return insertSnapshot(snapshot);
	}

	public boolean addSnapshotSession(long now, int seconds)
	{
		return removeSnapshotsOlderThan(now, seconds);
	}

	public void recordFieldValue(int snapshotId, String name, String value)
	{
		insertSnapshotDetail(snapshotId, name, value);
	}
}
