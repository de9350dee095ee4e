/*
 * Wraps one SQL string for repeated use against a database. execute compiles it lazily into an
 * SQLiteStatement, keeps it while the same database is passed and recompiles it for a different
 * one. It then binds arguments, runs the statement and clears the bindings, and close releases the
 * statement. rawQuery and query skip the compiled statement and run the SQL as a raw query with
 * string arguments; query returns the rows as an iterator of column strings.
 */
package com.lorlavel.tplib.model.internal.cache;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LazySQLiteStatement {

    private final String sql;

    /**
     * statement is always compiled against db, and close resets both.
     */
    private SQLiteStatement statement;
    private SQLiteDatabase db;

    public LazySQLiteStatement(String sql) {
        this.sql = sql;
    }

    public void close() {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLiteException ex) {
                Log.e(getClass().getSimpleName(), "Couldn't close statement", ex);
            }
            statement = null;
        }
        db = null;
    }

    private boolean prepare(SQLiteDatabase db, Object... args) {
        boolean valid = false;

        // The database is compared by identity. A null db closes any statement and makes prepare
        // return false, so execute does nothing.
        if (statement == null || this.db != db) {
            close();
            this.db = db;
            if (this.db != null) {
                try {
                    statement = this.db.compileStatement(sql);
                } catch (SQLException ex) {
                    Log.e(getClass().getSimpleName(), "Couldn't compile statement", ex);
                }
            }
        }

        valid = this.db != null && statement != null;

        if (valid) {
            // Parameters are 1-based, so args[0] binds to ?1. Integer and Long bind as integers,
            // other values bind as their toString text (1.5 becomes "1.5"), and a null value is
            // skipped, which leaves that parameter NULL because execute clears bindings after each
            // run.
            for (int i = 0; i < args.length; i++) {
                final Object o = args[i];

                if (o instanceof Integer) {
                    statement.bindLong(i + 1, (Integer)o);
                } else if (o instanceof Long) {
                    statement.bindLong(i + 1, (Long)o);
                } else if (o != null) {
                    statement.bindString(i + 1, o.toString());
                }
            }
        }

        return valid;
    }

    private String[] convertArgs(Object... args) {
        String[] returnValue = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object o = args[i];
            // A null argument becomes the text "null", not SQL NULL, because raw queries take only
            // strings.
            if (o == null) {
                returnValue[i] = "null";
                continue;
            }

            returnValue[i] = o.toString();
        }

        return returnValue;
    }

    public void execute(SQLiteDatabase db, Object... args) {
        if (prepare(db, args)) {
            try {
                // Other failures are logged and swallowed, and the bindings are cleared either
                // way, so the next call starts with none.
                statement.execute();
            } catch (SQLiteDoneException ex) {
                // NOP
            } catch (SQLiteException ex) {
                Log.e(getClass().getSimpleName(), "Couldn't execute statement", ex);
            }
            statement.clearBindings();
        }
    }

    public Cursor rawQuery(SQLiteDatabase db, Object... args) {
        // The caller owns the returned cursor and must close it; a null db gives null.
        return db == null ? null : db.rawQuery(sql, convertArgs(args));
    }

    public Iterator<String[]> query(SQLiteDatabase db, Object... args) {
        Cursor queryCursor = null;
        if (db != null) {
            try {
                queryCursor = db.rawQuery(sql, convertArgs(args));
            } catch (Exception e) {
                // a failed query yields an empty iterator
            }
        }
        final Cursor cursor = queryCursor;

        if (cursor != null) {
            // An empty result is closed at once, so hasNext starts out false.
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                cursor.close();
            }
        }

        return new Iterator<String[]>() {

            private boolean errorOccurred = false;

            @Override
            public boolean hasNext() {
                boolean result = false;

                if (!errorOccurred && cursor != null) {
                    try {
                        result = !cursor.isAfterLast();
                    } catch (Exception e) {
                        errorOccurred = true;
                    }
                }

                return result;
            }

            @Override
            public String[] next() {
                String[] result;

                try {
                    // The NoSuchElementException thrown here is caught below, so next returns null
                    // rather than throwing once rows run out or after an error; call hasNext
                    // first.
                    if (errorOccurred || cursor == null || cursor.isAfterLast() || cursor.isClosed()) {
                        throw new NoSuchElementException();
                    }

                    result = new String[cursor.getColumnCount()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = cursor.getString(i);
                    }

                    // The cursor is closed as soon as the last row is read, so it is released only
                    // when iteration runs to the end.
                    cursor.moveToNext();
                    if (cursor.isAfterLast()) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    errorOccurred = true;
                    result = null;
                }

                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
