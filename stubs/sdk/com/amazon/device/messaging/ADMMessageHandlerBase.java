// Stand-in for the device messaging client's handler service base class: it takes the REGISTRATION and RECEIVE intents that ADMMessageReceiver hands on and calls the app's handlers as the real client does.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for the device messaging client's handler service base class: it takes the REGISTRATION
 * and RECEIVE intents that ADMMessageReceiver hands on and calls the app's handlers as the real
 * client does.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ADM.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                onRegistered(registrationId);
            } else if (intent.getStringExtra(ADM.EXTRA_UNREGISTERED) != null) {
                onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
            } else {
                onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
            }
        } else if (ADM.ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        }
    }
}
