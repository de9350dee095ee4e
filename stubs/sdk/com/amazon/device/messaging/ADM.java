// Stand-in for the device messaging client.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the device messaging client. There is no messaging service behind it: startRegister()
 * makes a registration id here, keeps it, and broadcasts the REGISTRATION intent that the
 * messaging service would send to the app's receiver (an ADMMessageReceiver); startUnregister()
 * clears it and broadcasts the "unregistered" one. A test delivers a message with deliverMessage.
 */
public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.amazon.device.messaging";
    private static final String PROPERTY_REG_ID = "registrationId";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    /** The stand-in service is there on every device. */
    public static boolean isSupported(Context context) {
        return true;
    }

    /** Null when not registered. */
    public String getRegistrationId() {
        return preferences().getString(PROPERTY_REG_ID, null);
    }

    public void startRegister() {
        String registrationId = UUID.randomUUID().toString();
        preferences().edit().putString(PROPERTY_REG_ID, registrationId).commit();
        send(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public void startUnregister() {
        String oldId = getRegistrationId();
        preferences().edit().remove(PROPERTY_REG_ID).commit();
        send(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, oldId == null ? "" : oldId));
    }

    /**
     * Test-only: delivers a message with these extras, as the messaging service would: every value
     * as a string.
     */
    public static void deliverMessage(Context context, Bundle extras) {
        Intent intent = new Intent(ACTION_RECEIVE);
        for (String key : extras.keySet()) {
            intent.putExtra(key, String.valueOf(extras.get(key)));
        }
        send(context, intent);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** To the app's own receiver, by its package and the package category it filters on. */
    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
