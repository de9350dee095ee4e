/*
 * Places or dials a call from an external call, dial, view or sendto intent. onCreate sends
 * logged-out users to the landing activity. Otherwise handleVoiceIntent may clear notifications,
 * then pulls a number from the intent. DIAL and VIEW open the dial screen. Other actions bind to
 * the voice service, whose connection callback makes the call, pops this activity and unbinds. The
 * number field links the parsing step with that later callback.
 */
package com.lorlavel.tplib.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.TpNotificationManager;
import com.lorlavel.tplib.util.voice.VoiceUtils;

public abstract class BaseVoiceIntentActivity extends BaseActivity {

    /**
     * Created in handleVoiceIntent before binding; the same instance is passed to bindService and
     * later to unbindService.
     */
    private ServiceConnection mVoiceConnection;
    private BaseVoiceService mVoiceService;
    /**
     * Set while parsing in handleVoiceIntent and read in onServiceConnected, which runs only after
     * bindService.
     */
    private String number;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!app.getUserPrefs().isLoggedIn()) {
            setActivity(app.getInitLandingActivityClass());
        } else {
            handleVoiceIntent();
        }
    }

    private void handleVoiceIntent() {
        mVoiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                mVoiceService = ((BaseVoiceService.SipBinder) service).getService();
                mVoiceService.makeCall(number, 0L);

                // The call has already been placed, so the activity is popped before the
                // connection is released.
                popActivity();

                unbindService(mVoiceConnection);
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                mVoiceService = null;
            }
        };

        final Intent intent = getIntent();

        // Check to see if we need to clear out the notifications
        final Bundle extras = intent.getExtras();
        // The extra defaults to false, so notifications are kept unless the flag is set.
        final boolean clearNotifications =
                (extras != null) && extras.getBoolean("com.lorlavel.voice.CLEAR_NOTIFICATIONS", false);
        if (clearNotifications) {
            final TpNotificationManager notificationManager = new TpNotificationManager(app);
            notificationManager.cancelMessages();
            notificationManager.cancelMissedCalls();
        }

        final String action = intent.getAction();

        // Try to parse the phone number from the intent
        try {
            // stripSeparators removes formatting, so "555-123 4567" becomes "5551234567".
            number = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.getNumberFromIntent(intent, this));
        } catch (NullPointerException e) {
            // getNumberFromIntent may throw here; fall back to reading the intent data below
            Log.w(getClass().getSimpleName(), "Error PhoneNumberUtils.getNumberFromIntent");
        }

        // If there was no number parsed, try to read it from the action
        if (number == null && action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_CALL) ||
                    action.equalsIgnoreCase(Intent.ACTION_DIAL) ||
                    action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                final Uri uri = intent.getData();

                // For a URI like "tel:5551234", the scheme-specific part is "5551234".
                number = uri.getSchemeSpecificPart();
            } else if (action.equalsIgnoreCase(Intent.ACTION_SENDTO)) {
                final Uri uri = intent.getData();
                final String scheme = uri.getScheme();

                if (scheme.equalsIgnoreCase("imto")) {
                    final String authority = uri.getAuthority();

                    // Only Skype or SIP
                    if ("skype".equalsIgnoreCase(authority) || "sip".equalsIgnoreCase(authority)) {
                        number = uri.getLastPathSegment();
                    }
                }
            }
        }

        // With no number the activity just pops. When a number exists but the action is null,
        // nothing further happens here.
        if (number == null) {
            popActivity();
        } else if (action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_DIAL) ||
                    action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                // DIAL and VIEW only open the dial screen. CALL and SENDTO place the call, but
                // only when the connection check passes.
                popToActivity(ActivityHelper.getDialIntent(this, number));
            } else if (VoiceUtils.isValidConnectionForOutgoing(app)) {
                final Intent voiceIntent = new Intent(this, app.getVoiceServiceClass());
                // BIND_AUTO_CREATE creates the service if needed; the call itself happens later,
                // in onServiceConnected.
                bindService(voiceIntent, mVoiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                popActivity();
            }
        }
    }

}
