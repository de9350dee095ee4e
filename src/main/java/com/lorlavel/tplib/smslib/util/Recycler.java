package com.lorlavel.tplib.smslib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorlavel.tplib.smslib.extra.SqliteWrapper;
import com.lorlavel.tplib.smslib.extra.Telephony;

/**
 * Deletes the oldest unlocked messages of a thread beyond the user's per-thread limit. The SMS
 * and MMS recyclers differ only in their table and limit.
 */
public abstract class Recycler {
    private static SmsRecycler sSmsRecycler;
    private static MmsRecycler sMmsRecycler;

    public static synchronized SmsRecycler getSmsRecycler() {
        if (sSmsRecycler == null) {
            sSmsRecycler = new SmsRecycler();
        }
        return sSmsRecycler;
    }

    public static synchronized MmsRecycler getMmsRecycler() {
        if (sMmsRecycler == null) {
            sMmsRecycler = new MmsRecycler();
        }
        return sMmsRecycler;
    }

    protected abstract Uri getUri();

    protected abstract long getMessageLimit(Context context);

    /**
     * Keeps the newest messages up to the limit: messages older than the last one kept go.
     */
    public void deleteOldMessagesByThreadId(Context context, long threadId) {
        long limit = getMessageLimit(context);
        ContentResolver resolver = context.getContentResolver();
        String[] threadArgs = { String.valueOf(threadId) };
        Cursor cursor = SqliteWrapper.query(context, resolver, getUri(), new String[] { "date" },
                "thread_id=? AND locked=0", threadArgs, "date DESC");
        if (cursor == null) {
            return;
        }
        long lastKeptDate;
        try {
            if (cursor.getCount() <= limit || !cursor.moveToPosition((int) limit - 1)) {
                return;
            }
            lastKeptDate = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        SqliteWrapper.delete(context, resolver, getUri(), "thread_id=? AND locked=0 AND date<?",
                new String[] { threadArgs[0], String.valueOf(lastKeptDate) });
    }

    public static class SmsRecycler extends Recycler {

        @Override
        protected Uri getUri() {
            return Telephony.Sms.CONTENT_URI;
        }

        @Override
        protected long getMessageLimit(Context context) {
            return new SmsUtil(context).getSMSPostLimit();
        }
    }

    public static class MmsRecycler extends Recycler {

        @Override
        protected Uri getUri() {
            return Telephony.Mms.CONTENT_URI;
        }

        @Override
        protected long getMessageLimit(Context context) {
            return new MmsUtil(context).getMMSPostLimit();
        }
    }
}
