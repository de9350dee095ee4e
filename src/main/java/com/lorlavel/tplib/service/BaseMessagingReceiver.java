package com.lorlavel.tplib.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.smslib.extra.GenericPdu;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.extra.NotificationInd;
import com.lorlavel.tplib.smslib.extra.PduParser;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.SqliteWrapper;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.transaction.MMSTransaction;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.util.AndroidUtil;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BasePopupActivity;
import com.lorlavel.tplib.view.sms.BaseSMSPostsFragment;

/**
 * Shared base of the SMS and MMS receivers. An incoming SMS is stored in the inbox and the user
 * is told; the radio's sent and delivery reports update the outgoing SMS row; an MMS notification
 * pushed over WAP is stored and its download started; a scheduled MMS send is retried. The
 * deliver actions come to the default messaging app; their older received forms are handled only
 * on platforms that have no default messaging app.
 */
public abstract class BaseMessagingReceiver extends BroadcastReceiver {
    private static final String TAG = "MessagingReceiver";

    private static final String ACTION_SEND_MMS = "com.android.mms.transaction.SEND_MMS";
    /**
     * Read and cleared by RefreshManager.
     */
    private static final String SMS_RECEIVED_PREF = "LorlavelSmsReceived";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean legacy = !AndroidUtil.hasKitKat();
        if (SmsTransaction.SMS_SENT_FILTER.equals(action)) {
            SmsTransaction.moveMessageToFolder(context, intent.getData(), getResultCode() == Activity.RESULT_OK
                    ? SmsTransaction.MESSAGE_TYPE_SENT : SmsTransaction.MESSAGE_TYPE_FAILED);
        } else if (SmsTransaction.SMS_DELIVER_FILTER.equals(action)) {
            onDeliveryReport(context, intent);
        } else if (android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)
                || (legacy && android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action))) {
            onSmsReceived(context, intent);
        } else if (android.provider.Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)
                || (legacy && android.provider.Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action))) {
            onWapPush(context, intent);
        } else if (ACTION_SEND_MMS.equals(action)) {
            MMSTransaction.retrySendMMS(context, intent);
        }
    }

    private void onSmsReceived(Context context, Intent intent) {
        SmsMessage[] messages = SmsTransaction.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        SmsTransaction.saveIncomingMessage(context, messages);

        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        notifyIncoming(context, MessageUtil.MESSAGE_TYPE_SMS, messages[0].getOriginatingAddress(), body.toString());
        refreshCurrentView();
    }

    /**
     * The report's TP-Status gives the row's status: below 0x20 delivered, below 0x40 still
     * pending, else failed.
     */
    private void onDeliveryReport(Context context, Intent intent) {
        Uri uri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");
        if (uri == null || pdu == null) {
            return;
        }
        SmsMessage report = SmsMessage.createFromPdu(pdu);
        if (report == null) {
            return;
        }
        int tpStatus = report.getStatus();
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Sms.STATUS, tpStatus >= 0x40 ? SmsTransaction.STATUS_FAILED
                : tpStatus >= 0x20 ? SmsTransaction.STATUS_PENDING : SmsTransaction.STATUS_COMPLETE);
        SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    /**
     * Stores an M-Notification.ind in the inbox, marked as downloading, and starts the download.
     * Other pushed PDUs (delivery and read reports) are not handled.
     */
    private void onWapPush(Context context, Intent intent) {
        byte[] data = intent.getByteArrayExtra("data");
        if (data == null) {
            return;
        }
        GenericPdu pdu = new PduParser(data).parse();
        if (!(pdu instanceof NotificationInd)) {
            return;
        }
        try {
            Uri uri = PduPersister.getPduPersister(context).persist(pdu, Telephony.Mms.Inbox.CONTENT_URI);
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Mms.STATUS, SmsTransaction.STATE_DOWNLOADING);
            SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
            MmsUtil.downloadMMS(context, uri);
        } catch (MmsException e) {
            Log.e(TAG, "Cannot store the MMS notification", e);
        }
        refreshCurrentView();
    }

    /**
     * Tells the user of a new message as the settings ask: a notification bar entry that opens
     * the conversation, and a popup. The flag it leaves makes RefreshManager reload the lists.
     */
    public static void notifyIncoming(Context context, String type, String address, String message) {
        BaseApp app = BaseApp.getBaseApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(SMS_RECEIVED_PREF, true).commit();
        UserPrefs prefs = app.getUserPrefs();
        String name = address == null ? null : app.getSMSContacts().getContactName(address);

        if (prefs.getNotificationBarAlerts()) {
            Intent intent = BaseSMSPostsFragment.getIntentByAddress(context, address, name, true);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(name)
                    .setContentText(message)
                    .setTicker(message)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            if (prefs.getVibrate()) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(Notifier.NOTIFICATION_MESSAGES, builder.build());
        }
        if (prefs.getTPPopup()) {
            BasePopupActivity.newPopup(context, type, address, name, message);
        }
    }

    /**
     * Asks the activity in front, if it is one of the app's, to reload what it shows.
     */
    public static void refreshCurrentView() {
        Activity current = BaseApp.getBaseApplication().getCurrentActivity();
        if (current instanceof BaseActivity) {
            final BaseActivity activity = (BaseActivity) current;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.refresh();
                }
            });
        }
    }
}
