/*
 * Keeps analytics strings in a local SQLite database with two single-column text tables: event_log
 * for log events and rtcp_log for call stats. The constructor opens the database once through the
 * nested SQLiteOpenHelper. It prefers a writable handle, falls back to a read-only one, and leaves
 * db null if both fail. Each public method runs one prepared LazySQLiteStatement against that
 * shared handle. Rows have no id, so rows are matched by their stored text. close() releases every
 * statement before the database itself.
 */
package com.lorlavel.tplib.analytics;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.internal.cache.LazySQLiteStatement;

public class AnalyticsDB {

    /**
     * The SQL strings below hard-code the same column names, so renaming a constant here also
     * means editing those strings.
     */
    public static final String COLUMN_LOG = "log";
    public static final String COLUMN_CALL_STAT = "callstat";

    private final LazySQLiteStatement recordLogEventStatement = new LazySQLiteStatement(
            "insert into event_log (log) values (?)");
    private final LazySQLiteStatement getAllLogStatement = new LazySQLiteStatement(
            "select * from event_log");
    /**
     * With a limit of 50 this returns at most 50 rows; there is no ORDER BY, so SQLite decides
     * which rows come back.
     */
    private final LazySQLiteStatement getLogStatement = new LazySQLiteStatement(
            "select * from event_log limit ?");
    private final LazySQLiteStatement deleteLogsById = new LazySQLiteStatement(
            "delete from event_log where log=?");
    private final LazySQLiteStatement getSizeOfLog = new LazySQLiteStatement(
            "select count(*) from event_log");
    private final LazySQLiteStatement clearLog = new LazySQLiteStatement(
            "delete from event_log");

    private final LazySQLiteStatement recordRtcpStatStatement = new LazySQLiteStatement(
            "insert into rtcp_log (callstat) values (?)");
    private final LazySQLiteStatement getRtcpStatStatement = new LazySQLiteStatement(
            "select * from rtcp_log");
    private final LazySQLiteStatement clearRtcpLog = new LazySQLiteStatement(
            "delete from rtcp_log");
    private final LazySQLiteStatement deleteRtcpLog = new LazySQLiteStatement(
            "delete from rtcp_log where callstat=?");

    private AnalyticsAdapterDBHelper analyticsAdapterDBHelper;

    /**
     * Order matters: onUpgrade picks index 1 as the rtcp_log statement. IF NOT EXISTS makes each
     * statement harmless to run again.
     */
    private static final String[] SQL_CREATE_TABLE_STATEMENT = {
            "CREATE TABLE IF NOT EXISTS event_log(" + COLUMN_LOG + " CHAR);",
            "CREATE TABLE IF NOT EXISTS rtcp_log(" + COLUMN_CALL_STAT + " CHAR);"
    };

    private static final String DATABASE_NAME = "analytics_db";
    /**
     * Databases created at version 1 get rtcp_log from onUpgrade; raising this number needs a
     * matching branch there.
     */
    private static final int DATABASE_VERSION = 2;

    private SQLiteDatabase db;

    public AnalyticsDB(BaseApp app, Analytics analytics) {
        try {
            analyticsAdapterDBHelper = new AnalyticsAdapterDBHelper(app, DATABASE_NAME, null,
                    DATABASE_VERSION);
            try {
                // If no writable handle can be had, a readable one still lets queries run, though
                // inserts and deletes against it would fail.
                db = analyticsAdapterDBHelper.getWritableDatabase();
            } catch (SQLiteException ex) {
                db = analyticsAdapterDBHelper.getReadableDatabase();
            }
        } catch (SQLiteException ex) {
            // With db null, isOpen returns false and getSizeOfLog returns 0; the other methods
            // still pass null on to their statements.
            db = null;
            Log.e(getClass().getSimpleName(), "Couldn't open or create database", ex);
        }

    }

    public void insertLog(String key){
        recordLogEventStatement.execute(db, key);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getLogStatement(int maxLogEventsToSend) {
        return getLogStatement.rawQuery(db, maxLogEventsToSend);
    }

    /** Get all the log statements in the database */
    public Cursor getAllLogs() {
        return getAllLogStatement.rawQuery(db);
    }

    /**
     * Gets the number of rows in the event log table.
     * @return the row count, or 0 if the database is not open
     */
    public int getSizeOfLog() {
        int size = 0;
        if (db == null || !db.isOpen()) {
            return size;
        }
        Cursor cursor = getSizeOfLog.rawQuery(db);
        try {
            // count(*) always yields exactly one row, so moving to the first row and reading
            // column 0 gives the count; the finally block closes the cursor even if reading
            // throws.
            cursor.moveToFirst();
            size = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return size;
    }

    /** Removes all log events currently on the device */
    public void clearLog() {
        clearLog.execute(db);
    }

    /** Removes the log events stored as this row */
    public void deleteLog(String log) {
        // The match is on the whole stored text, so duplicate entries with the same text are all
        // removed together.
        deleteLogsById.execute(db, log);
    }

    public void insertRtcpLog(String rtcpStat){
        recordRtcpStatStatement.execute(db, rtcpStat);
    }

    public Cursor getRtcpStatStatement() {
        return getRtcpStatStatement.rawQuery(db);
    }

    public void clearRtcpLog() {
        clearRtcpLog.execute(db);
    }

    public void deleteRtcpLog(String rtcpStat) {
        deleteRtcpLog.execute(db, rtcpStat);
    }

    /**
     * Statements are closed before the database they were prepared on; db may be null when the
     * constructor failed to open it.
     */
    public void close() {
        recordLogEventStatement.close();
        getLogStatement.close();
        getSizeOfLog.close();
        clearLog.close();
        deleteLogsById.close();
        getAllLogStatement.close();
        recordRtcpStatStatement.close();
        getRtcpStatStatement.close();
        clearRtcpLog.close();
        deleteRtcpLog.close();
        if (db != null) {
            db.close();
        }
    }

    public boolean isOpen() {
        if (db != null && db.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * A fresh install runs every create statement through onCreate; existing databases go through
     * onUpgrade instead.
     */
    private static class AnalyticsAdapterDBHelper extends SQLiteOpenHelper {

        public AnalyticsAdapterDBHelper(BaseApp app, String name, SQLiteDatabase.CursorFactory factory,
                                        int version) {
            super(app, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            runCreateTableStatement(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                //Create rtcp_log
            if (oldVersion < 2) {
                // Databases older than version 2 receive only the rtcp_log table here; event_log
                // is not recreated on upgrade.
                db.execSQL(SQL_CREATE_TABLE_STATEMENT[1]);
            }
        }

        private void runCreateTableStatement(SQLiteDatabase db) {
            for (String statement : SQL_CREATE_TABLE_STATEMENT) {
                db.execSQL(statement);
            }
        }
    }
}
