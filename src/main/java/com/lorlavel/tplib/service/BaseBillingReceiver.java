package com.lorlavel.tplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlavel.tplib.BaseApp;

/**
 * Receives the Play Store's billing broadcasts (IN_APP_NOTIFY, RESPONSE_CODE,
 * PURCHASE_STATE_CHANGED; the manifest's intent filter names them) and hands each one, with its
 * extras, to the app's billing service.
 */
public abstract class BaseBillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClass(context, BaseApp.getBaseApplication().getBillingServiceClass());
        context.startService(service);
    }
}
