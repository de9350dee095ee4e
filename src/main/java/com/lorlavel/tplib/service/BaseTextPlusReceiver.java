package com.lorlavel.tplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.lorlavel.tplib.BaseApp;

public abstract class BaseTextPlusReceiver extends BroadcastReceiver {

    private static final String ACTION_ANY_DATA_CONNECTION_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        String packageName = context.getPackageName();
        String ACTION_APPBOY_NOTIFICATION_OPENED = ".intent.APPBOY_NOTIFICATION_OPENED";
        // The action is the package name followed by the suffix, so each app that uses this
        // receiver matches only its own action.
        ACTION_APPBOY_NOTIFICATION_OPENED = packageName + ACTION_APPBOY_NOTIFICATION_OPENED;

        // Start user polling for notifications
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            context.startService(new Intent(context,
                    BaseApp.getBaseApplication().getBackgroundPullClass()));
            BaseApp.getBaseApplication().startVoiceService(true);
        } else if (ACTION_ANY_DATA_CONNECTION_STATE_CHANGED.equals(action)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Attempt to start voice if network connectivity changes
            BaseApp.getBaseApplication().startVoiceService(true);
        } else if (ACTION_APPBOY_NOTIFICATION_OPENED.equals(action)) {
            Intent tmpintent = new Intent(context, BaseApp.getBaseApplication().getInitActivityClass());
            // When the intent has no extras, or no "extra" key, this branch starts nothing.
            if (intent.getExtras() != null && intent.getExtras().containsKey("extra")) {
                // A missing tplink is treated as an empty string, which makes the code open the
                // initial activity instead of a deep link.
                String tpLink = intent.getExtras().getBundle("extra").getString("tplink")==null?"":intent.getExtras().getBundle("extra").getString("tplink");
                if(!tpLink.equalsIgnoreCase("")){
                    Intent deepintent = new Intent(Intent.ACTION_VIEW, Uri.parse("tp://"+tpLink));
                    // NEW_TASK is needed because the activity is started from a receiver context
                    // rather than from an activity.
                    deepintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(deepintent);
                }else {
                    tmpintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(tmpintent);
                }
            }
        }
    }


}
