/*
 * Abstract IntentService base that exposes a static running flag through isRunning; onDestroy
 * drops the broadcast manager reference and resets the flag.
 */
package com.lorlavel.tplib.service;

import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BaseDexLoaderService extends IntentService {

    protected static String TAG = BaseDexLoaderService.class.getName();
    /**
     * Static, so every instance and subclass in the process shares one value; onDestroy sets it
     * back to false.
     */
    protected static boolean isWorking = false;

    public BaseDexLoaderService() {
        super(TAG);
    }

    public BaseDexLoaderService(String name) {
        super(name);
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager = null;
        isWorking = false;
    }

    public static boolean isRunning() {
        return isWorking;
    }

}
