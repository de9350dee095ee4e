/*
 * Legacy MMS receiver whose single override only forwards to the base class, so it behaves exactly
 * like BaseMMSReceiverLegacy.
 */
package com.lorlavel.textplusgold.service;

import android.content.Context;
import android.content.Intent;

import com.lorlavel.tplib.service.BaseMMSReceiverLegacy;

public class MMSReceiverLegacy extends BaseMMSReceiverLegacy {

	@Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
	}
}
