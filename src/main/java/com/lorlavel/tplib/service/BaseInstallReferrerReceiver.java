package com.lorlavel.tplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlavel.tplib.BaseApp;

import java.net.URLDecoder;

/**
 * Fans out an install referrer broadcast to the app and to optional SDK receivers.
 */
public abstract class BaseInstallReferrerReceiver extends BroadcastReceiver {

    private void forwardToFiksu(Context context, Intent intent) {
        BaseApp.getBaseApplication().uploadInstallEvent(context, intent);
    }

    /**
     * Loaded by reflection so the build needs no dependency on the SDK; any failure is ignored.
     */
    private void forwardToGoogleAnalytics(Context context, Intent intent) {
        // attempt to load the class where the analytics install receiver is
        // present, if not found, then we should terminate here
        try {
            BroadcastReceiver receiver = (BroadcastReceiver) Class
                .forName("com.google.analytics.tracking.android.CampaignTrackingReceiver")
                .newInstance();

            // now we can forward the intent to google analytics
            receiver.onReceive(context, intent);
        } catch (ClassNotFoundException error) {
        } catch (Exception error) {
        }
    }

    private void forwardToTapjoy(Context context, Intent intent) {
        // attempt to load the class where the tapjoy install receiver is
        // present, if not found, then we should terminate here
        try {
            BroadcastReceiver receiver = (BroadcastReceiver) Class
                .forName("com.tapjoy.TapjoyReferralTracker")
                .newInstance();

            // now we can forward the intent to tapjoy
            receiver.onReceive(context, intent);
        } catch (ClassNotFoundException error) {
        } catch (Exception error) {
        }
    }

    private void forwardToSponsorPay(Context context, Intent intent) {
        // attempt to load the class where the sponsorpay install receiver is
        // present, if not found, then we should terminate here
        try {
            BroadcastReceiver receiver = (BroadcastReceiver) Class
                    .forName("com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver")
                    .newInstance();

            // now we can forward the intent to sponsorpay
            receiver.onReceive(context, intent);
        } catch (ClassNotFoundException error) {
        } catch (Exception error) {
        }
    }

    /**
     * Puts the decoded referrer back on the intent before forwarding, so every receiver sees the
     * decoded value.
     */
    protected void handleOnReceive(Context context, Intent intent, String referrer) {
        intent.putExtra("referrer", referrer);

        forwardToFiksu(context, intent);
        forwardToGoogleAnalytics(context, intent);
        forwardToTapjoy(context, intent);
        forwardToSponsorPay(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing referrer extra throws here and is swallowed, so nothing is forwarded.
            String referrer = URLDecoder.decode(intent.getStringExtra("referrer"));
            handleOnReceive(context, intent, referrer);
        } catch (Exception error) {
        }
    }
}
