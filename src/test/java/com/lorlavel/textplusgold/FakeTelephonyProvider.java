package com.lorlavel.textplusgold;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test-side fake of the phone's telephony provider, which Robolectric lacks: the SMS table
 * (content://sms and its folders), the MMS tables (content://mms: pdu rows, ID/addr, ID/part and
 * the part files), the threads (content://mms-sms: threadID, conversations, canonical-addresses)
 * and the APN table (content://telephony/carriers), in SQLite with the platform's column names.
 * As on a phone, a message gets its thread from its address(es) and moves the thread's date and
 * snippet; the folder Uris imply the type or box; content://mms-sms/conversations/ID lists the
 * thread's SMS and MMS together (transport_type "sms" or "mms"); a thread whose messages are all
 * deleted goes; each change is announced on its Uri and on content://mms-sms/.
 */
public class FakeTelephonyProvider extends ContentProvider {

    private static final List<String> SMS_FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

    private SQLiteDatabase db;
    private int queries;

    public static FakeTelephonyProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms;telephony";
        return Robolectric.buildContentProvider(FakeTelephonyProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER,"
                + " read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, m_type INTEGER,"
                + " v INTEGER, m_size INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT,"
                + " type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, message_count INTEGER"
                + " DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT, type TEXT, mmsc TEXT,"
                + " mmsproxy TEXT, mmsport TEXT, current INTEGER)");
        return true;
    }

    /** What a Uri names: the table, and the row filter that its path adds. */
    private static class Target {
        String table;
        String where;
        long id = -1;
    }

    private Target target(Uri uri) {
        Target t = new Target();
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String authority = uri.getAuthority();
        if ("sms".equals(authority)) {
            t.table = "sms";
            if (SMS_FOLDERS.contains(first) && first.length() > 0) {
                t.where = "type=" + SMS_FOLDERS.indexOf(first);
                first = path.size() > 1 ? path.get(1) : "";
            }
            t.id = first.matches("\\d+") ? Long.parseLong(first) : -1;
        } else if ("mms".equals(authority)) {
            t.table = "pdu";
            if ("part".equals(first)) {
                t.table = "part";
                t.id = Long.parseLong(path.get(1));
            } else if (path.size() > 1 && first.matches("\\d+")) {
                t.table = path.get(1);
                t.where = ("part".equals(t.table) ? "mid=" : "msg_id=") + first;
            } else {
                if (MMS_BOXES.contains(first) && first.length() > 0) {
                    t.where = "msg_box=" + MMS_BOXES.indexOf(first);
                    first = path.size() > 1 ? path.get(1) : "";
                }
                t.id = first.matches("\\d+") ? Long.parseLong(first) : -1;
            }
        } else if ("mms-sms".equals(authority)) {
            t.table = "canonical-addresses".equals(first) ? "canonical_addresses" : "threads";
            t.id = path.size() > 1 ? Long.parseLong(path.get(1)) : -1;
        } else {
            t.table = "carriers";
            t.where = path.size() > 1 && "current".equals(path.get(1)) ? "current=1" : null;
        }
        if (t.id >= 0) {
            t.where = (t.where == null ? "" : t.where + " AND ") + "_id=" + t.id;
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { threadFor(uri.getQueryParameters("recipient")) });
            return cursor;
        }
        Target t = target(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if ("threads".equals(t.table) && t.id >= 0) {
            // the thread's messages, oldest first; MMS dates are in seconds
            builder.setTables("(SELECT 'sms' AS transport_type, _id, thread_id, address, body, date, read, type, status,"
                    + " 0 AS locked, 0 AS error_code, NULL AS sub, NULL AS sub_cs, NULL AS m_type, NULL AS msg_box,"
                    + " NULL AS d_rpt, NULL AS rr, 0 AS err_type, NULL AS st, date AS sort_index FROM sms"
                    + " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, read, NULL, NULL, 0, 0, sub, sub_cs,"
                    + " m_type, msg_box, NULL, NULL, 0, st, date * 1000 FROM pdu)");
            builder.appendWhere("thread_id=" + t.id);
            sortOrder = sortOrder != null ? sortOrder : "sort_index";
        } else {
            builder.setTables(t.table);
            if (t.where != null) {
                builder.appendWhere(t.where);
            }
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // as the platform's providers do: a cursor is told of any change to its authority's messages
        cursor.setNotificationUri(getContext().getContentResolver(),
                Uri.parse("content://" + uri.getAuthority() + ("mms-sms".equals(uri.getAuthority()) ? "/" : "")));
        queries++;
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        if ("sms".equals(t.table)) {
            if (t.where != null) {
                row.put("type", SMS_FOLDERS.indexOf(uri.getPathSegments().get(0)));
            }
            if (!row.containsKey("date")) {
                row.put("date", System.currentTimeMillis());
            }
            if (!row.containsKey("thread_id")) {
                row.put("thread_id", threadFor(Collections.singletonList(row.getAsString("address"))));
            }
            touchThread(row.getAsLong("thread_id"), row.getAsLong("date"), row.getAsString("body"));
        } else if ("pdu".equals(t.table)) {
            row.put("msg_box", MMS_BOXES.indexOf(uri.getPathSegments().get(0)));
            if (row.containsKey("thread_id")) {
                touchThread(row.getAsLong("thread_id"), row.getAsLong("date") * 1000, row.getAsString("sub"));
            }
        } else if ("part".equals(t.table)) {
            row.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
        } else if ("addr".equals(t.table)) {
            row.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
        }
        long id = db.insert(t.table, null, row);
        changed(uri, 1);
        if ("part".equals(t.table)) {
            ContentValues data = new ContentValues(1);
            data.put("_data", new File(getContext().getCacheDir(), "PART_" + id).getPath());
            db.update("part", data, "_id=" + id, null);
            return Uri.parse("content://mms/part/" + id);
        }
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if ("threads".equals(t.table)) {
            // marking a conversation read marks its messages read
            String thread = "thread_id=" + t.id;
            String where = selection == null ? thread : thread + " AND (" + selection + ")";
            int count = db.update("sms", values, where, selectionArgs) + db.update("pdu", values, where, selectionArgs);
            changed(uri, count);
            return count;
        }
        int count = db.update(t.table, values, where(t, selection), selectionArgs);
        changed(uri, count);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = db.delete(t.table, where(t, selection), selectionArgs);
        db.execSQL("DELETE FROM threads WHERE _id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)"
                + " AND _id NOT IN (SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)");
        changed(uri, count);
        return count;
    }

    /** Tells the observers of the Uri and of the threads when rows changed, as the platform's providers do. */
    private void changed(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = db.query("part", new String[] { "_data" }, "_id=" + target(uri).id, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    /** How many queries were made so far: a screen that has settled makes no more. */
    public int getQueryCount() {
        return queries;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Updates and deletes name a row by its id alone, whatever folder its Uri names. */
    private static String where(Target t, String selection) {
        String where = t.id >= 0 ? "_id=" + t.id : t.where;
        if (where == null) {
            return selection;
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /** The thread of exactly these recipients, made if there is none yet. */
    private long threadFor(List<String> recipients) {
        List<Long> ids = new ArrayList<Long>();
        for (String recipient : recipients) {
            ids.add(canonicalId(recipient));
        }
        Collections.sort(ids);
        StringBuilder recipientIds = new StringBuilder();
        for (Long id : ids) {
            recipientIds.append(recipientIds.length() == 0 ? "" : " ").append(id);
        }
        Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?",
                new String[] { recipientIds.toString() }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues thread = new ContentValues(1);
        thread.put("recipient_ids", recipientIds.toString());
        return db.insert("threads", null, thread);
    }

    private long canonicalId(String address) {
        Cursor c = db.query("canonical_addresses", new String[] { "_id" }, "address=?", new String[] { address },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues row = new ContentValues(1);
        row.put("address", address);
        return db.insert("canonical_addresses", null, row);
    }

    private void touchThread(long threadId, long date, String snippet) {
        db.execSQL("UPDATE threads SET date=?, snippet=?, message_count=message_count+1 WHERE _id=?",
                new Object[] { date, snippet, threadId });
    }
}
