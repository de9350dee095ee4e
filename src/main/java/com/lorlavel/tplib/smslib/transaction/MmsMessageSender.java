package com.lorlavel.tplib.smslib.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.Telephony;

/**
 * Sends a stored MMS draft: moves it to the outbox and hands it to TransactionService, which
 * posts it to the MMS centre.
 */
public class MmsMessageSender implements MessageSender {
    private final Context mContext;
    private final Uri mMessageUri;
    private final long mMessageSize;

    public MmsMessageSender(Context context, Uri location, long messageSize) {
        mContext = context;
        mMessageUri = location;
        mMessageSize = messageSize;
    }

    /**
     * @param token the thread of the message
     * @throws MmsException when there is no draft, or it is larger than the user's MMS size limit
     *         (in KB)
     */
    public boolean sendMessage(long token) throws MmsException {
        if (mMessageUri == null) {
            throw new MmsException("Null message URI.");
        }
        long limit = ((BaseApp) mContext.getApplicationContext()).getUserPrefs().getMMSSizeLimit() * 1024;
        if (mMessageSize > limit) {
            throw new MmsException("Message size " + mMessageSize + " exceeds the limit of " + limit);
        }
        Uri sendUri = PduPersister.getPduPersister(mContext).move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);

        Intent intent = new Intent(mContext, TransactionService.class);
        intent.putExtra(TransactionService.EXTRA_URI, sendUri.toString());
        intent.putExtra(TransactionService.EXTRA_TYPE, TransactionService.SEND_TRANSACTION);
        mContext.startService(intent);
        return true;
    }
}
