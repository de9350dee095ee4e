// Stand-in for the offers SDK.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the offers SDK. There is no ad or offer server behind it: a full-screen ad request
 * fails (told on the main thread), so there is no ad to show, and there is no offer wall to open.
 */
public class TapjoyConnect {
    private static final int NO_AD_AVAILABLE = 1;
    private static TapjoyConnect instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
        return instance;
    }

    public void getFullScreenAdWithCurrencyID(String currencyId, final TapjoyFullScreenAdNotifier notifier) {
        mainHandler.post(new Runnable() {
            public void run() {
                notifier.getFullScreenAdResponseFailed(NO_AD_AVAILABLE);
            }
        });
    }

    /** No ad was fetched, so nothing is shown. */
    public void showFullScreenAd() {
    }

    /** No offer wall here. */
    public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
    }
}
