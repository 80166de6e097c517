/*
 * Compiles a fixed set of SQLite statements on demand and keeps each one for reuse. Each getter
 * compiles its SQL the first time it is called, using the database passed then; later calls return
 * that same statement and ignore their argument. Callers bind the parameters themselves, in the
 * order the placeholders appear.
 */
package app.snapshot;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * A set of statements that are compiled once and then reused.
 */
public final class StatementCache {

    private SQLiteStatement idAtOrAfterStatement;

    private SQLiteStatement idAtOrBeforeStatement;

    private SQLiteStatement insertDetailStatement;

    private SQLiteStatement insertFieldStatement;

    private SQLiteStatement maxIdStatement;

    private SQLiteStatement minIdStatement;

    private SQLiteStatement valueAtOrAfterStatement;

    private SQLiteStatement valueAtOrBeforeStatement;

    /**
     * Binds snapshot id, then field id, and yields the field's value at the first snapshot with
     * that id or a later one: with values stored at snapshots 3 and 7, asking for 5 returns the
     * value at 7, while valueAtOrBefore returns the one at 3.
     */
    SQLiteStatement valueAtOrAfter(SQLiteDatabase database) {
        if (valueAtOrAfterStatement == null) {
            valueAtOrAfterStatement = database.compileStatement("select d.value from "
                + "snapshot_details d "
                + " where d.snapshot_id >= ? "
                + "and d.snapshot_field_id = ? "
                + "  order by d.snapshot_id asc limit 1");
        }

        return valueAtOrAfterStatement;
    }

    /**
     * Return the statement which inserts a field name.
     *
     * @param database
     *            The database this would run against.
     */
    SQLiteStatement insertFieldName(SQLiteDatabase database) {
        if (insertFieldStatement == null) {
            // Only the name is bound; _id is left for SQLite to assign as the integer primary key.
            insertFieldStatement = database.compileStatement("insert into snapshot_fields "
                + "(name) values(?)");
        }

        return insertFieldStatement;
    }

    SQLiteStatement valueAtOrBefore(SQLiteDatabase database) {
        if (valueAtOrBeforeStatement == null) {
            valueAtOrBeforeStatement = database
                .compileStatement("select d.value from snapshot_details d "
                    + "where d.snapshot_id <= ? "
                    + "and d.snapshot_field_id = ? "
                    + "order by d.snapshot_id desc limit 1");
        }

        return valueAtOrBeforeStatement;
    }

    SQLiteStatement maxId(SQLiteDatabase database) {
        if (maxIdStatement == null) {
            maxIdStatement = database
                .compileStatement("select max(_id) from snapshots");
        }

        return maxIdStatement;
    }

    SQLiteStatement minId(SQLiteDatabase database) {
        if (minIdStatement == null) {
            minIdStatement = database
                .compileStatement("select min(_id) from snapshots");
        }

        return minIdStatement;
    }

    SQLiteStatement idAtOrAfter(SQLiteDatabase database) {
        if (idAtOrAfterStatement == null) {
            // Filters on created_date but takes the lowest _id among the matches, unlike
            // idAtOrBefore, which orders by created_date itself.
            idAtOrAfterStatement = database.compileStatement("select _id "
                + "from snapshots " + "where created_date >= ? "
                + "order by _id asc limit 1");
        }
        return idAtOrAfterStatement;
    }

    SQLiteStatement idAtOrBefore(SQLiteDatabase database) {
        if (idAtOrBeforeStatement == null) {
            // Gives the id of the newest snapshot created at or before the bound time.
            idAtOrBeforeStatement = database.compileStatement("select _id "
                + "from snapshots "
                + "where created_date <= ? order by created_date desc limit 1");
        }
        return idAtOrBeforeStatement;
    }

    /**
     * Return the statement which inserts a snapshot detail.
     *
     * @param database
     *            The database this would run against.
     */
    SQLiteStatement insertDetail(SQLiteDatabase database) {
        if (insertDetailStatement == null) {
            // Binds snapshot id, field id and value, in that order.
            insertDetailStatement = database
                .compileStatement("insert into snapshot_details "
                    + "(snapshot_id,snapshot_field_id,value) values (?,?,?)");
        }
        return insertDetailStatement;
    }
}
