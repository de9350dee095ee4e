package com.lorlavel.tplib.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.TpNotificationManager;
import com.lorlavel.tplib.view.BasePopupActivity;
import com.lorlavel.tplib.view.BasePostsFragment;
import com.lorlavel.tplib.view.startup.BaseInitActivity;

/**
 * Tells the member of new messages and invitations that arrive by push or by the pull service:
 * a status bar notification (with the chosen sound, vibration and a wearable reply), the popup
 * and waking the screen, each as the member's settings allow. Nothing is raised for the
 * conversation that is open on screen.
 */
public class Notifier {

    /** The message notification; BaseMessagingReceiver raises its SMS under the same id. */
    static final int NOTIFICATION_MESSAGES = 1;
    private static final long SCREEN_ON_MILLIS = 5000;

    /** Messages counted in the notification since it was last cleared. */
    public static int numMessages;

    /**
     * @param unread     how many new messages the conversation has
     * @param type       the conversation type: "n" an invitation, "f" a friend update, else a
     *                   conversation
     * @param alert      whether to sound, vibrate and wake the screen as set in the settings
     * @param isCached   whether the conversation was cached already; a new one is fetched
     */
    public static void notify(Context context, int unread, String convoId, String type, String memberId,
                              String username, String nickname, String phoneNumber, String avatarURL,
                              long timestamp, boolean alert, String message, int activeCount,
                              int pendingCount, boolean isCached) {
        BaseApp app = BaseApp.getBaseApplication();
        UserPrefs prefs = app.getUserPrefs();

        if (!isCached && !"n".equals(type)) {
            app.getTextPlusAPI().getConversations(new TextPlusAPI.SimpleCallback() {
                public void callback(Boolean succeeded) {
                }
            });
        }

        if (isConvoOnScreen(app, convoId)) {
            return;
        }

        numMessages += Math.max(1, unread);
        String name = nickname;
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(username) ? username : phoneNumber;
        }
        String text = "n".equals(type) ? context.getString(R.string.convo_invite) : message;

        if (prefs.getNotificationBarAlerts()) {
            Intent intent = BaseInitActivity.getConvoIntent(context, convoId, type, null, true, false, null);
            TpNotificationManager manager = new TpNotificationManager(app);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_tp_mini)
                    .setContentTitle(name)
                    .setContentText(numMessages > 1 ? context.getString(R.string.notification_new_messages, numMessages) : text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setNumber(numMessages)
                    .setWhen(timestamp > 0 ? timestamp : System.currentTimeMillis())
                    .setContentIntent(manager.activityIntent(NOTIFICATION_MESSAGES, intent))
                    .setAutoCancel(true);

            if (alert) {
                Uri sound = soundUri(context, prefs.getNotificationSoundKey());
                if (sound != null) {
                    builder.setSound(sound);
                }
                if (prefs.getVibrate() && app.hasVibrator()) {
                    builder.setVibrate(new long[] { 0, 250, 250, 250 });
                }
            }

            if (!"n".equals(type) && !"f".equals(type) && convoId != null) {
                builder.extend(new NotificationCompat.WearableExtender().addAction(replyAction(context, app, convoId)));
            }

            manager.notify(NOTIFICATION_MESSAGES, builder, false);
        }

        if (prefs.getTPPopup() && app.getCurrentActivity() == null) {
            BasePopupActivity.newPopup(context, convoId, type, null, memberId, phoneNumber, name, message, null, null, avatarURL);
        }

        if (alert && prefs.getScreenOn()) {
            wakeScreen(context);
        }
    }

    /**
     * Takes away the message notification and starts the count again.
     */
    public static void clearNotifications(Context context) {
        numMessages = 0;
        new TpNotificationManager(BaseApp.getBaseApplication()).cancel(NOTIFICATION_MESSAGES);
    }

    private static boolean isConvoOnScreen(BaseApp app, String convoId) {
        if (convoId == null || app.getCurrentActivity() == null) {
            return false;
        }
        for (Fragment fragment : app.getCurrentFragments()) {
            if (fragment instanceof BasePostsFragment && fragment.isVisible()
                    && convoId.equals(((BasePostsFragment) fragment).getConvoId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sound chosen in the settings, or null for silence.
     */
    private static Uri soundUri(Context context, String soundKey) {
        String[] keys = context.getResources().getStringArray(R.array.sound_keys);
        TypedArray sounds = context.getResources().obtainTypedArray(R.array.sound_resources);
        int index = Objects.indexOf(keys, soundKey, 1);
        int resId = index < sounds.length() ? sounds.getResourceId(index, 0) : 0;
        sounds.recycle();
        return resId != 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + resId) : null;
    }

    /**
     * A reply spoken or typed on a wearable, posted to the conversation by the wearable service.
     */
    private static NotificationCompat.Action replyAction(Context context, BaseApp app, String convoId) {
        Intent intent = new Intent(context, app.getWearableServiceClass());
        intent.putExtra(BaseWearableService.CONVERSATION_ID, convoId);
        intent.putExtra(BaseWearableService.EXTRA_VOICE_REPLY, true);
        // The reply intent stays changeable for the reply text.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getService(context, convoId.hashCode(), intent, flags);
        RemoteInput remoteInput = new RemoteInput.Builder(BaseWearableService.EXTRA_VOICE_REPLY)
                .setLabel(context.getString(R.string.notification_reply))
                .build();
        return new NotificationCompat.Action.Builder(R.drawable.ic_tp_mini, context.getString(R.string.notification_reply), pendingIntent)
                .addRemoteInput(remoteInput)
                .build();
    }

    @SuppressWarnings("deprecation")
    private static void wakeScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Notifier:screen");
        wakeLock.acquire(SCREEN_ON_MILLIS);
    }
}
