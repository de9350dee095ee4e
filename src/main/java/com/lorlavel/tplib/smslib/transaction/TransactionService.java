package com.lorlavel.tplib.smslib.transaction;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.smslib.extra.EncodedStringValue;
import com.lorlavel.tplib.smslib.extra.GenericPdu;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.extra.NotificationInd;
import com.lorlavel.tplib.smslib.extra.PduComposer;
import com.lorlavel.tplib.smslib.extra.PduHeaders;
import com.lorlavel.tplib.smslib.extra.PduParser;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.RetrieveConf;
import com.lorlavel.tplib.smslib.extra.SendConf;
import com.lorlavel.tplib.smslib.extra.SendReq;
import com.lorlavel.tplib.smslib.extra.SqliteWrapper;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.service.BaseMessagingReceiver;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.util.Objects;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Does the MMS centre work off the main thread, one message at a time: posts a message from the
 * outbox (SEND_TRANSACTION) or downloads the message of a stored notification
 * (RETRIEVE_TRANSACTION). The message is named by the "uri" extra, the work by the "type" extra.
 * The MMS centre is the first APN row of the current carrier that names one (column mmsc), as
 * MMSTransaction reads them, else the built-in settings.
 */
public class TransactionService extends IntentService {
    private static final String TAG = "TransactionService";

    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_TYPE = "type";
    public static final int RETRIEVE_TRANSACTION = 1;
    public static final int SEND_TRANSACTION = 2;

    public TransactionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent == null ? null : intent.getStringExtra(EXTRA_URI);
        if (uri == null) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_TYPE, -1)) {
            case SEND_TRANSACTION:
                send(Uri.parse(uri));
                break;
            case RETRIEVE_TRANSACTION:
                retrieve(Uri.parse(uri));
                break;
            default:
                Log.w(TAG, "Unknown transaction type for " + uri);
                break;
        }
        BaseMessagingReceiver.refreshCurrentView();
    }

    /**
     * On success the MMS centre's message id is stored and the message moves to the sent box;
     * otherwise it moves to the failed box, with the response status when there is one.
     */
    private void send(Uri uri) {
        ContentValues values = new ContentValues(2);
        int msgBox = Telephony.Mms.MESSAGE_BOX_FAILED;
        try {
            PduPersister persister = PduPersister.getPduPersister(this);
            GenericPdu pdu = persister.load(uri);
            if (!(pdu instanceof SendReq)) {
                throw new MmsException("Not a send request: " + uri);
            }
            byte[] request = new PduComposer(this, pdu).make();
            if (request == null) {
                throw new MmsException("Cannot compose " + uri);
            }
            GenericPdu conf = new PduParser(exchange(null, request)).parse();
            if (!(conf instanceof SendConf)) {
                throw new MmsException("No send confirmation for " + uri);
            }
            int status = ((SendConf) conf).getResponseStatus();
            values.put(Telephony.Mms.RESPONSE_STATUS, status);
            if (status == PduHeaders.RESPONSE_STATUS_OK) {
                values.put(Telephony.Mms.MESSAGE_ID, PduPersister.toIsoString(((SendConf) conf).getMessageId()));
                msgBox = Telephony.Mms.MESSAGE_BOX_SENT;
            } else {
                Log.e(TAG, "Server returned an error code: " + status);
            }
        } catch (MmsException e) {
            Log.e(TAG, "Cannot send " + uri, e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot send " + uri, e);
        }
        values.put(Telephony.Mms.MESSAGE_BOX, msgBox);
        SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);
    }

    /**
     * The downloaded message goes to the inbox and its notification is deleted; the user is told.
     * On failure the notification stays, marked as not downloaded, for a later try.
     */
    private void retrieve(Uri uri) {
        setState(uri, SmsTransaction.STATE_DOWNLOADING);
        try {
            PduPersister persister = PduPersister.getPduPersister(this);
            GenericPdu pdu = persister.load(uri);
            if (!(pdu instanceof NotificationInd) || ((NotificationInd) pdu).getContentLocation() == null) {
                throw new MmsException("Not a notification: " + uri);
            }
            String location = PduPersister.toIsoString(((NotificationInd) pdu).getContentLocation());
            GenericPdu conf = new PduParser(exchange(location, null)).parse();
            if (!(conf instanceof RetrieveConf)) {
                throw new MmsException("No message at " + location);
            }
            persister.persist(conf, Telephony.Mms.Inbox.CONTENT_URI);
            SqliteWrapper.delete(this, getContentResolver(), uri, null, null);

            EncodedStringValue from = conf.getFrom();
            EncodedStringValue subject = ((RetrieveConf) conf).getSubject();
            final String address = from == null ? null : from.getString();
            final String text = subject != null ? subject.getString() : getString(R.string.sms_new_mms);
            // the popup and the contact lookup belong on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BaseMessagingReceiver.notifyIncoming(getApplicationContext(), MessageUtil.MESSAGE_TYPE_MMS, address, text);
                }
            });
        } catch (MmsException e) {
            Log.e(TAG, "Cannot download " + uri, e);
            setState(uri, SmsTransaction.STATE_TRANSIENT_FAILURE);
        } catch (IOException e) {
            Log.e(TAG, "Cannot download " + uri, e);
            setState(uri, SmsTransaction.STATE_TRANSIENT_FAILURE);
        }
    }

    private void setState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.STATUS, state);
        SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);
    }

    /**
     * Posts the PDU to the MMS centre when url is null, else fetches url.
     */
    private byte[] exchange(String url, byte[] pdu) throws IOException {
        APN apn = null;
        List<APN> apns;
        try {
            apns = new MMSTransaction(this).getMMSApns();
        } catch (SecurityException e) {
            // newer platforms keep the APN table from apps that are not the system's
            Log.w(TAG, "Cannot read the APN table", e);
            apns = Collections.emptyList();
        }
        for (APN candidate : apns) {
            if (!Objects.isNullOrEmpty(candidate.MMSCenterUrl)) {
                apn = candidate;
                break;
            }
        }
        if (apn == null) {
            apn = APN.getDefaultAPNSettings(this);
        }
        if (apn == null) {
            throw new IOException("Unable to fetch MMS settings");
        }
        return HttpUtils.httpConnection(this, 0, url == null ? apn.MMSCenterUrl : url, pdu,
                url == null ? HttpUtils.HTTP_POST_METHOD : HttpUtils.HTTP_GET_METHOD, apn.HasProxy, apn.MMSProxy, apn.getProxyPort());
    }
}
