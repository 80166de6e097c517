/*
 * Reads and writes per-widget style codes in the widget_styles table through a lazily created
 * single instance. Each method wraps its SQL in a database task bound to
 * SqliteSnapshotStore.dbHandler and blocks in execute until that handler's thread has run it.
 */
package app.snapshot;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import app.norlario.BatteryConfig;

/**
 * A wrapper for the widget appearance database table.
 */
public final class WidgetStylesDb implements WidgetStyles {

    private static WidgetStyles instance;

    /**
     * Created on first call; later calls return the same object.
     */
    public static WidgetStyles getInstance() {
        if (instance == null) {
            instance = new WidgetStylesDb();
        }

        return instance;
    }

    @Override
    public SparseArray loadAll() {
        DatabaseTasks.ObjectDbTask task = new DatabaseTasks.ObjectDbTask("readWidgetStyles",
            SqliteSnapshotStore.dbHandler) {

            @Override
            SparseArray runWithDatabase(SQLiteDatabase database) {
                SparseArray result = new SparseArray();

                // Each row becomes a BatteryConfig built from its style_code, keyed by widget id;
                // an empty table gives an empty SparseArray.
                Cursor c = database.rawQuery("select _id,"
                    + "style_code from widget_styles",
                    null);

                // create the entry.
                while (c.moveToNext()) {
                    int widgetId = c.getInt(0);
                    String code = c.getString(1);
                    BatteryConfig style = new BatteryConfig(code);
                    result.put(widgetId, style);
                }

                c.close();

                return result;
            }

        };

        // If the task throws, runOnHandlerThread returns null and that null is passed straight
        // back to the caller.
        return (SparseArray) task.execute();
    }

    @Override
    public void remove(final int widgetId) {
        DatabaseTasks.TransactionObjectTask task = new DatabaseTasks.TransactionObjectTask(
            "removeWidgetAppearance", SqliteSnapshotStore.dbHandler) {

            @Override
            Void runWithDatabase(SQLiteDatabase database) {
                // Deleting an id that has no row changes nothing.
                database.delete("widget_styles", "_id = ?", new String[] { String
                    .valueOf(widgetId) });

                return null;
            }

        };

        task.execute();
    }

    @Override
    public void save(final int widgetId, final BatteryConfig appearance) {
        DatabaseTasks.TransactionObjectTask task = new DatabaseTasks.TransactionObjectTask(
            "setWidgetAppearance", SqliteSnapshotStore.dbHandler) {

            @Override
            Void runWithDatabase(SQLiteDatabase database) {
                // delete old data and insert new.
                database.delete("widget_styles", "_id = ?", new String[] { String
                    .valueOf(widgetId) });

                ContentValues values = new ContentValues();
                values.put("_id", String.valueOf(widgetId));
                values.put("style_code", appearance.toString());
                // Delete and insert share one transaction, so if insertOrThrow throws,
                // setTransactionSuccessful is never reached and the delete is rolled back; the
                // exception stops in runOnHandlerThread, which returns null.
                database.insertOrThrow("widget_styles", null, values);
                return null;
            }

        };

        task.execute();
    }

}
