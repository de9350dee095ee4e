// Stand-in for the marketing tracking SDK.
package com.fiksu.asotracking;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the marketing tracking SDK. Nothing is sent anywhere: each upload is kept, as one
 * line of text, so a test can read back what was sent (getUploads()).
 */
public class FiksuTrackingManager {

    public enum PurchaseEvent {
        EVENT1,
        EVENT2,
        EVENT3,
        EVENT5
    }

    public enum RegistrationEvent {
        EVENT1
    }

    private static final List<String> uploads = new ArrayList<String>();

    /** Kept as "purchase EVENT price currency". */
    public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
        keep("purchase " + event + " " + price + " " + currency);
    }

    /** Kept as "registration EVENT". */
    public static void uploadRegistration(Context context, RegistrationEvent event) {
        keep("registration " + event);
    }

    /** An install referrer broadcast; kept as "install REFERRER". */
    public static void process(Context context, Intent intent) {
        keep("install " + intent.getStringExtra("referrer"));
    }

    /** What was sent, oldest first. */
    public static List<String> getUploads() {
        synchronized (uploads) {
            return new ArrayList<String>(uploads);
        }
    }

    private static void keep(String upload) {
        synchronized (uploads) {
            uploads.add(upload);
        }
    }
}
