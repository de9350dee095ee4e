/*
 * Describes one message thread for a list view, read from a conversation cursor row: thread id,
 * time, snippet text, attachment flag and recipient addresses. The cursor constructor fills
 * everything except error, which only setError changes. lastPost is a formatted form of timestamp,
 * and setTimestamp recomputes it so the two stay in step.
 */
package com.lorlavel.tplib.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.smslib.ui.SmsLibUtil;
import com.lorlavel.tplib.smslib.util.SmsRecipientCache;

public class SMSGroup {
    private long threadId;
    private long timestamp;
    private String lastPost;
    private String addresses;
    private String message;
    private boolean attachment;
    private boolean error;

    public SMSGroup() {}

    public SMSGroup(BaseApp app, SmsRecipientCache smsRecipientCache, Cursor c) {
        threadId = c.getLong(c.getColumnIndex("_id"));
        // Reads the sort_index column instead of date when the user prefs report a sort index; the
        // cursor must carry whichever column is chosen.
        timestamp = c.getLong(c.getColumnIndex(app.getUserPrefs().hasSortIndex() ?
                        "sort_index" : "date"));
        lastPost = new TimeInterval(timestamp).toShortFormat();
        message = SmsLibUtil.extractEncStrFromCursor(c,
                c.getColumnIndex("snippet"), c.getColumnIndex("snippet_cs"));
        // An empty or null snippet falls back to the app's no-subject string.
        if (TextUtils.isEmpty(message))
            message = app.getString(R.string.no_subject_view);
        // Only the value 1 counts as an attachment; 0 or any other number gives false.
        attachment = c.getInt(c.getColumnIndex("has_attachment")) == 1;

        final String rawRecipientIds =
                c.getString(c.getColumnIndex("recipient_ids"));

        // The column holds raw recipient ids, and the cache turns them into the address string
        // that getAddresses returns.
        addresses = smsRecipientCache.getRecipientsByIds(rawRecipientIds);
    }

    public long getThreadId() {
        return threadId;
    }

    public String getAddresses() {
        return addresses;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLastPost() {
        return lastPost;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public boolean isError() {
        return error;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        this.lastPost = new TimeInterval(timestamp).toShortFormat();
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
