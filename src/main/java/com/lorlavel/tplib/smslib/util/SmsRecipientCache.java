/*
 * Resolves numeric recipient ids to address strings read from the mms-sms canonical-addresses
 * provider. All instances share one static map, which is filled the first time it is requested.
 * When an id is not in the map, the whole map is reloaded from the provider once and the lookup is
 * repeated.
 */
package com.lorlavel.tplib.smslib.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lorlavel.tplib.smslib.extra.SqliteWrapper;
import com.lorlavel.tplib.util.Objects;

import java.util.HashMap;
import java.util.Map;

public class SmsRecipientCache {

    private static final String TAG = "SmsRecipientCache";

    // cache of recipient id -> numbers
    private static Map<Long, String> mRecipientCache = null;
    /**
     * Each row gives the id in column 0 and the address in column 1.
     */
    private static Uri sAllCanonical = Uri.parse("content://mms-sms/canonical-addresses");
    private Context mContext;

    public SmsRecipientCache(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the same map without querying again.
     */
    public static Map<Long, String> getRecipientCache(Context context) {
        if (mRecipientCache != null) {
            return mRecipientCache;
        } else {
            mRecipientCache = new HashMap<Long, String>();
            fillRecipientCache(context);
            return mRecipientCache;
        }
    }

    /**
     * The map must already exist, because the lock is taken on it. A null cursor leaves the
     * current entries unchanged.
     */
    public static void fillRecipientCache(Context context) {
        synchronized (mRecipientCache) {
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                    sAllCanonical, null, null, null, null);
            if (c == null) {
                Log.w(TAG, "null Cursor in fill()");
                return;
            }
            try {
                // Clearing first drops ids that the provider no longer lists; the same map object
                // stays in place, so callers holding it see the reloaded entries.
                mRecipientCache.clear();
                while (c.moveToNext()) {
                    long recipientId = c.getLong(0);
                    String number = c.getString(1);
                    mRecipientCache.put(recipientId, number);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * A non-numeric id returns null. A miss triggers one reload, and the result can still be null.
     */
    public String getRecipientById(String idString) {
        Map<Long, String> recipientCache = getRecipientCache(mContext);
        String recipients = null;
        long recipientId = -1;

        try {
            recipientId = Long.parseLong(idString);
        } catch(NumberFormatException e) {
            return null;
        }

        recipients = mRecipientCache.get(recipientId);
        if(recipients == null) {
            Log.w(TAG, "RecipientId " + recipientId + " not in cache!");
            fillRecipientCache(mContext);
            recipients = recipientCache.get(recipientId);
        }

        return recipients;
    }

    public String getRecipientsByIds(String ids) {
        Map<Long, String> recipientCache = getRecipientCache(mContext);
        StringBuilder recipients = null;
        // Ids are separated by single spaces; tokens that fail to parse are skipped.
        String[] list = ids.split(" ");

        for(String s : list) {
            long recipientId = -1;
            try {
                recipientId = Long.parseLong(s);
            } catch(NumberFormatException e) {
                continue;
            }

            String address = mRecipientCache.get(recipientId);
            if(address == null) {
                Log.w(TAG, "RecipientId " + recipientId + " not in cache!");
                fillRecipientCache(mContext);
                address = recipientCache.get(recipientId);
            }

            // Entries are joined with ", ", for example ids "3 x 5" with 3 mapped to A and 5 still
            // missing give "A, null".
            if(recipients == null) {
                recipients = new StringBuilder().append(address);
            }else {
                recipients.append(", ").append(address);
            }
        }

        return Objects.toString(recipients);
    }
}
