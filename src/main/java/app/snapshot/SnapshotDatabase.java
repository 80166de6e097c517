/*
 * Defines and migrates the SQLite schema for battery snapshots through one lazily created
 * SQLiteOpenHelper. A new database goes through onCreate, which builds the base tables and then
 * calls the same private helpers that onUpgrade applies one per schema version, so both paths end
 * at the same schema. Each helper issues fixed DDL. createSessions also fills its table from
 * existing snapshot rows, so the snapshots table and its elapsed_time column must exist before it
 * runs.
 */
package app.snapshot;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyveza.android.vellavia.ApplicationMain;

import app.snapshots.ConfigStore;

import java.util.Iterator;
import java.util.Vector;

public class SnapshotDatabase extends SQLiteOpenHelper {

    private static SnapshotDatabase instance;

    private SnapshotDatabase(ApplicationMain context) {

        // Schema version 14 matches the last step in onUpgrade; raising it needs a new step there
        // and the same change in onCreate, since SQLiteOpenHelper runs only one of the two for a
        // given database.
        super(context, "batterysnap.db", null, 14);
    }

    /**
     * Create the 'sessions' table. This method should also populate the
     * table for all existing snapshots in the database.
     *
     * @param database
     *            Database on which to create the table.
     */
    private static void createSessions(SQLiteDatabase database) {
        System.currentTimeMillis();

        // create table.
        database.execSQL("create table sessions ( "
            + "_id integer primary key, "
            + "snapshot_id integer not null);");

        // find the adjacent snapshots where the elapsed time moves backwards.
        // Each such snapshot starts a new session, so its id is added to the
        // sessions table.
        Cursor cursor = database.rawQuery("select min(s._id) from snapshots s", new String[0]);
        // The first session starts at the lowest snapshot id, which is inserted before the reset
        // points found below.
        if (cursor.moveToFirst()) {
            // First add the first snapshot of the first session.
            ContentValues values = new ContentValues();
            values.put("snapshot_id", cursor.getInt(0));
            database.insert("sessions", null, values);
            cursor.close();

            // Each row is a snapshot whose elapsed_time is lower than that of the snapshot with
            // the id just before it: for ids 1 to 5 with elapsed times 100, 200, 50, 80, 10,
            // sessions gets 1 (the minimum), 3 and 5. Only consecutive ids are compared, so a gap
            // in ids hides a drop across it.
            cursor = database.rawQuery("select s2._id as snapshot_id "
                + "from snapshots s1, snapshots s2 "
                + "where s2._id = s1._id + 1 "
                + "and s2.elapsed_time < s1.elapsed_time", new String[0]);

            // The same ContentValues is reused; each put replaces snapshot_id, so each insert
            // writes one new session row.
            while (cursor.moveToNext()) {
                values.put("snapshot_id", cursor.getInt(0));
                database.insert("sessions", null, values);
            }
            cursor.close();
        }
    }

    /**
     * Both columns default to 0, so rows that already exist read 0; createSessions compares
     * elapsed_time and must run after this.
     */
    private static void addTimingColumns(SQLiteDatabase database) {
        database.execSQL("alter table snapshots add up_time "
            + "integer not null default 0");
        database.execSQL("alter table snapshots add elapsed_time "
            + "integer not null default 0");
    }

    private static void createHistogram(SQLiteDatabase database) {
        database.execSQL("create table histogram ("
            + " start_value integer primary key,"
            + " increase_time integer,"
            + " increase_count,"
            + " decrease_time integer,"
            + " decrease_count integer)");
    }

    /**
     * Uses if not exists, so running it where the index already exists does nothing.
     */
    private static void createFieldNameIndex(SQLiteDatabase database) {
        database.execSQL("create index if not exists field_name_idx on "
            + "snapshot_fields ( name );");
    }

    private static void createDetailsIndex(SQLiteDatabase database) {
        database.execSQL("create index if not exists snapshot_details_idx on "
            + "snapshot_details ( snapshot_field_id , snapshot_id );");
    }

    private static void createSnapshotIdIndex(SQLiteDatabase database) {
        database.execSQL("create index if not exists snapshot_details_idx_2 on "
            + "snapshot_details ( snapshot_id );");
    }

    private static void createSpecialValues(SQLiteDatabase database) {
        database.execSQL("create table special_values ( code text primary key, value integer )");
    }

    /**
     * Without if not exists this statement fails when time_idx already exists, so it can run only
     * once per database.
     */
    private static void createTimeIndex(SQLiteDatabase database) {
        database.execSQL("create index time_idx on snapshots ( created_date );");
    }

    private static void createWidgetStyles(SQLiteDatabase database) {
        database.execSQL("create table widget_styles ( _id integer primary key, "
            + "style_code text "
            + ")");
    }

    /**
     * Singleton access.
     *
     * @return The database instance.
     */
    public static SnapshotDatabase getInstance() {
        // Created on first call with the application object as context; later calls return the
        // same helper.
        if (instance == null) {
            instance = new SnapshotDatabase(ApplicationMain.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table snapshots ( _id integer primary key, "
            + "created_date"
            + " integer not null"
            + " );");

        database.execSQL("create table snapshot_fields ( _id integer primary key, "
            + "name text"
            + " );");

        database.execSQL("create table snapshot_details ( _id integer primary key, "
            + "snapshot_id integer references snapshots( _id ),"
            + " snapshot_field_id integer references snapshot_field( _id ),"
            + " value text"
            + " );");

        // Runs the steps onUpgrade applies for versions 4 to 14 in version order, so a new
        // database matches an upgraded one.
        createWidgetStyles(database);
        createSpecialValues(database);
        createHistogram(database);
        createTimeIndex(database);
        createFieldNameIndex(database);
        addTimingColumns(database);
        createDetailsIndex(database);
        createSnapshotIdIndex(database);
        createSessions(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Very old versions: destroy the database.
        if (oldVersion < 3) {
            // Below version 3 the three base tables are dropped and onCreate builds the whole
            // current schema, so the return skips every later step.
            database.execSQL("drop table snapshot_details");
            database.execSQL("drop table snapshot_fields");
            database.execSQL("drop table snapshots");

            // Start from scratch.
            this.onCreate(database);

            // No more upgrades needed here.
            return;
        }

        // The checks have no else, so a database runs every step above its stored version in
        // order: from version 8 it gets the timing columns, the detail index, the snapshot id
        // index and the sessions table, while versions 11 and 12 add no step of their own.
        if (oldVersion < 4) {
            createWidgetStyles(database);

            // remove adjacent duplicate values from each series.
            Iterator it = ConfigStore.getInstance().getNameToIdMap(database).keySet().iterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                // Rows come newest first, so in each run of equal adjacent values the row with the
                // highest snapshot_id is kept: snapshots 5, 4, 3, 2 holding a, a, b, b lose the
                // rows for 4 and 2.
                Cursor cursor = database.rawQuery("select d._id, snapshot_id, value "
                    + "from snapshot_details d, snapshot_fields f "
                    + "where f._id = d.snapshot_field_id and f.name = ? "
                    + "order by snapshot_id desc", new String[] { name });

                // These are the ones to delete later.
                Vector duplicates = new Vector();
                // On an empty cursor this returns false and the field is skipped.
                if (!cursor.moveToNext()) {
                    cursor.close();
                    continue;
                }
                String previousValue = cursor.getString(2);
                while (cursor.moveToNext()) {
                    String v = cursor.getString(2);
                    // A NULL value makes v null; it matches only a previous NULL.
                    if (v == null ? previousValue == null : v.equals(previousValue)) {
                        duplicates.add(cursor.getString(0));
                    } else {
                        previousValue = v;
                    }
                }
                cursor.close();

                // Deletion waits until the cursor is closed, so the table is not changed while its
                // query is still being read.
                Iterator it2 = duplicates.iterator();
                while (it2.hasNext()) {
                    String id = (String) it2.next();
                    database.delete("snapshot_details", "_id = ?", new String[] { id });
                }
            }
        }

        if (oldVersion < 5) {
            createSpecialValues(database);
        }

        if (oldVersion < 6) {
            createHistogram(database);
        }

        if (oldVersion < 7) {
            createTimeIndex(database);
        }

        if (oldVersion < 8) {
            createFieldNameIndex(database);
        }

        if (oldVersion < 9) {
            addTimingColumns(database);
        }

        if (oldVersion < 10) {
            createDetailsIndex(database);
        }

        if (oldVersion < 13) {
            createSnapshotIdIndex(database);
        }

        if (oldVersion < 14) {
            createSessions(database);
        }
    }

}
