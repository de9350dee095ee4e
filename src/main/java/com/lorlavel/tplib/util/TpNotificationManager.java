package com.lorlavel.tplib.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.voice.BaseCallLogDetailsFragment;

/**
 * The app's status bar notifications for calls: the ongoing call, missed calls and voicemail
 * (each kind counted until it is cleared), and the posting of any notification on the messages or
 * calls channel.
 */
public class TpNotificationManager {

    private static final int NOTIFICATION_CALL = 100;
    private static final int NOTIFICATION_MISSED_CALL = 101;
    private static final int NOTIFICATION_VOICEMAIL = 102;

    private static final String CHANNEL_MESSAGES = "messages";
    private static final String CHANNEL_CALLS = "calls";

    private static int missedCalls;
    private static int voicemails;

    private final BaseApp app;
    private final NotificationManager notificationManager;

    public TpNotificationManager(BaseApp app) {
        this.app = app;
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shows the ongoing call: ringing, calling or connected with its running time; an ended call
     * takes the notification away.
     */
    public void showNotificationForCall(SipCallInfo callInfo) {
        if (callInfo.getState() == 6) {
            cancelCalls();
            return;
        }
        int title;
        if (callInfo.getState() == 5) {
            title = R.string.call_in_progress;
        } else if (callInfo.isIncoming()) {
            title = R.string.incall_incoming;
        } else {
            title = R.string.notification_call_outgoing;
        }

        Intent intent = new Intent(app, app.getInCallScreenActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(app.getString(title))
                .setContentText(TextUtils.isEmpty(callInfo.getRemoteInfo()) ? app.getString(R.string.notification_unknown_caller) : callInfo.getRemoteInfo())
                .setContentIntent(activityIntent(NOTIFICATION_CALL, intent))
                .setOngoing(true);
        if (callInfo.getState() == 5) {
            long start = callInfo.getConnectTimestamp() != 0 ? callInfo.getConnectTimestamp() : callInfo.getCallTimestamp();
            if (start != 0) {
                builder.setWhen(start).setUsesChronometer(true);
            }
        }
        notify(NOTIFICATION_CALL, builder, true);
    }

    public void cancelCalls() {
        notificationManager.cancel(NOTIFICATION_CALL);
    }

    /**
     * Shows a missed call from the call log values (number, name, memberid, username, avatarUrl).
     */
    public void showNotificationForMissedCall(ContentValues values) {
        missedCalls++;
        String title = missedCalls > 1 ? app.getString(R.string.notification_missed_calls, missedCalls) : app.getString(R.string.missed_call);
        Intent intent = missedCalls > 1
                ? ActivityHelper.getHomeIntent(app, ActivityHelper.HomeTabTag.VOICE_TAB, true)
                : BaseCallLogDetailsFragment.getIntent(app, values.getAsString("number"), memberOf(values));
        intent.putExtra(VoiceUtils.EXTRA_CLEAR_NOTIFICATIONS, true);
        notify(NOTIFICATION_MISSED_CALL, callLogBuilder(NOTIFICATION_MISSED_CALL, android.R.drawable.stat_notify_missed_call, title, values, intent), false);
    }

    public void cancelMissedCalls() {
        missedCalls = 0;
        notificationManager.cancel(NOTIFICATION_MISSED_CALL);
    }

    /**
     * Shows a new voicemail from the call log values; opening it plays the voicemail.
     */
    public void showNotificationForVoicemail(ContentValues values) {
        voicemails++;
        String title = voicemails > 1 ? app.getString(R.string.notification_voicemails, voicemails) : app.getString(R.string.notification_voicemail);
        Intent intent = BaseCallLogDetailsFragment.getIntent(app, values.getAsString("number"), memberOf(values), values.getAsString("vmUrl"));
        intent.putExtra(BaseCallLogDetailsFragment.EXTRA_FROM_VM_NOTIFICATION, true);
        intent.putExtra(VoiceUtils.EXTRA_CLEAR_NOTIFICATIONS, true);
        notify(NOTIFICATION_VOICEMAIL, callLogBuilder(NOTIFICATION_VOICEMAIL, android.R.drawable.stat_notify_voicemail, title, values, intent), false);
    }

    /**
     * Clears the voicemail notification.
     */
    public void cancelMessages() {
        voicemails = 0;
        notificationManager.cancel(NOTIFICATION_VOICEMAIL);
    }

    /**
     * Posts the notification on the calls or the messages channel (made on first use from
     * Android 8 on).
     */
    public void notify(int id, NotificationCompat.Builder builder, boolean call) {
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = onChannel(notification, call);
        }
        notificationManager.notify(id, notification);
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification onChannel(Notification notification, boolean call) {
        String channelId = call ? CHANNEL_CALLS : CHANNEL_MESSAGES;
        if (notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    app.getString(call ? R.string.notification_channel_calls : R.string.convo_tab),
                    call ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }
        return Notification.Builder.recoverBuilder(app, notification).setChannelId(channelId).build();
    }

    /**
     * An activity intent for a notification, unchangeable where the platform asks for that.
     */
    public PendingIntent activityIntent(int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(app, requestCode, intent, flags);
    }

    private NotificationCompat.Builder callLogBuilder(int id, int icon, String title, ContentValues values, Intent intent) {
        String caller = values.getAsString("name");
        if (TextUtils.isEmpty(caller)) {
            caller = values.getAsString("number");
        }
        if (TextUtils.isEmpty(caller)) {
            caller = app.getString(R.string.notification_unknown_caller);
        }
        Long date = values.getAsLong("date");
        return new NotificationCompat.Builder(app)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(caller)
                .setWhen(date != null && date > 0 ? date : System.currentTimeMillis())
                .setContentIntent(activityIntent(id, intent))
                .setAutoCancel(true);
    }

    /**
     * The member of a call log row, or null when the caller is not a member.
     */
    private static LorlavelMember memberOf(ContentValues values) {
        String memberId = values.getAsString("memberid");
        if (TextUtils.isEmpty(memberId)) {
            return null;
        }
        LorlavelMember member = new LorlavelMember(memberId);
        member.setUsername(Username.parseFromServer(values.getAsString("username")));
        member.setNickname(values.getAsString("name"));
        member.setAvatarURL(values.getAsString("avatarUrl"));
        return member;
    }
}
