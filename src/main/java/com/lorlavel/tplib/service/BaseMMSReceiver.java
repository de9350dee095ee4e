/*
 * Abstract MMS receiver that hands each broadcast unchanged to BaseMessagingReceiver.
 */
package com.lorlavel.tplib.service;

import android.content.Context;
import android.content.Intent;

public abstract class BaseMMSReceiver extends BaseMessagingReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
