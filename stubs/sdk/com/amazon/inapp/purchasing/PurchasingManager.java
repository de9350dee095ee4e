// Stand-in for the app store purchasing SDK's entry point.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Set;

/**
 * Stand-in for the app store purchasing SDK's entry point. There is no store behind it, so it
 * answers unpaid, on the main thread as the real SDK does: the SDK is available (in sandbox mode),
 * it knows no items, and a purchase request fails.
 */
public final class PurchasingManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        MAIN.post(new Runnable() {
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    /** Every sku is unavailable: the item data is empty. */
    public static synchronized void initiateItemDataRequest(Set<String> skus) {
        final BasePurchasingObserver target = observer;
        if (target != null) {
            MAIN.post(new Runnable() {
                public void run() {
                    target.onItemDataResponse(new ItemDataResponse(new HashMap<String, Item>()));
                }
            });
        }
    }

    public static synchronized void initiatePurchaseRequest(String sku) {
        final BasePurchasingObserver target = observer;
        final PurchaseResponse response = new PurchaseResponse(null, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        if (target != null) {
            MAIN.post(new Runnable() {
                public void run() {
                    target.onPurchaseResponse(response);
                }
            });
        }
    }
}
