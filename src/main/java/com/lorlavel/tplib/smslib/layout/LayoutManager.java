package com.lorlavel.tplib.smslib.layout;

import android.util.DisplayMetrics;

import com.lorlavel.tplib.BaseApp;

/**
 * Holds the slide layout, made on first use from the screen size of the device held upright.
 */
public class LayoutManager {
    private static LayoutManager sInstance;

    private final LayoutParameters mLayoutParams;

    private LayoutManager(DisplayMetrics metrics) {
        mLayoutParams = new LayoutParameters(Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    public static synchronized LayoutManager getInstance() {
        if (sInstance == null) {
            sInstance = new LayoutManager(BaseApp.getBaseApplication().getResources().getDisplayMetrics());
        }
        return sInstance;
    }

    public LayoutParameters getLayoutParameters() {
        return mLayoutParams;
    }
}
