package com.lorlavel.tplib.smslib.util;

import android.content.Context;

import com.lorlavel.tplib.model.SMSPost;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The message kinds the lists tell apart, and the thread and message operations that span SMS
 * and MMS alike.
 */
public class MessageUtil {
    // "sms" and "mms" are the provider's transport_type values
    public static final String MESSAGE_TYPE_SMS = "sms";
    public static final String MESSAGE_TYPE_MMS = "mms";
    public static final String MESSAGE_TYPE_MMS_DOWNLOADING = "mmsDownloading";
    public static final String MESSAGE_TYPE_MMS_NOT_DOWNLOADED = "mmsNotDownloaded";
    public static final String MESSAGE_TYPE_MMS_UNKNOWN_STATE = "mmsUnknownState";
    public static final String MESSAGE_TYPE_MMS_VIDEO = "mmsVideo";
    public static final String MESSAGE_TYPE_MMS_AUDIO = "mmsAudio";

    /**
     * The columns of a conversation's messages (content://mms-sms/conversations/ID). The
     * provider gives NULL for a column the row's table lacks, e.g. "st" in SMS rows; sort_index,
     * where the provider has it, is the display time in milliseconds.
     */
    public static final String[] MESSAGES_FULL_PROJECTION = {
            "transport_type", "_id", "thread_id",
            // SMS
            "address", "body", "date", "read", "type", "status", "locked", "error_code",
            // MMS
            "sub", "sub_cs", "date", "read", "m_type", "msg_box", "d_rpt", "rr", "err_type", "locked", "st",
            "sort_index"
    };

    private final Context mContext;
    private final SmsUtil mSmsUtil;
    private final MmsUtil mMmsUtil;

    public MessageUtil(Context context) {
        mContext = context;
        mSmsUtil = new SmsUtil(context);
        mMmsUtil = new MmsUtil(context);
    }

    public void setMessageGroupStatusRead(String threadId) {
        new SmsTransaction(mContext).setMessagesStatusRead(threadId);
    }

    /**
     * The thread of the given ", "-separated addresses, made if there is none yet.
     */
    public String getThreadIdByAddress(String addresses) {
        Set<String> recipients = new HashSet<String>();
        for (String address : addresses.split(",")) {
            if (address.trim().length() > 0) {
                recipients.add(address.trim());
            }
        }
        return String.valueOf(Telephony.Threads.getOrCreateThreadId(mContext, recipients));
    }

    public String getAddressFromThreadId(String threadId) {
        return new SmsTransaction(mContext).getAddressFromThreadId(threadId);
    }

    /**
     * Deletes the thread's SMS and its MMS; true when both deletes went through.
     */
    public boolean deleteMessageGroup(String threadId) {
        boolean sms = mSmsUtil.deleteSMSGroup(threadId);
        boolean mms = mMmsUtil.deleteMMSGroup(threadId);
        return sms && mms;
    }

    public boolean deleteMessagePost(long messageId, long threadId, String type) {
        return MESSAGE_TYPE_SMS.equals(type) ? mSmsUtil.deleteSMSPost(messageId, threadId)
                : mMmsUtil.deleteMMSPost(messageId, threadId);
    }

    public List<SMSPost> getMessagePostByMessageId(long threadId, long messageId, String type) {
        return MESSAGE_TYPE_SMS.equals(type) ? mSmsUtil.getSMSPostByMessageId(threadId, messageId)
                : mMmsUtil.getMMSPostByMessageId(threadId, messageId);
    }
}
