package com.lorlavel.tplib.billing;

import android.app.PendingIntent;
import android.content.Intent;

import com.lorlavel.tplib.service.BaseBillingService;

/**
 * Hands the billing service's answers to the one PurchaseObserver that is registered (the screen in
 * front); answers that arrive while none is registered are dropped.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Only the registered observer is removed, so a screen that stops after another one registered
     * does not take that one's place away.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    /** Opens the store's buy page on the registered screen. */
    public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    public static synchronized void responseCodeReceived(BaseBillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(BaseBillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

    /** A purchase that the backend registered, with the minutes it granted for it. */
    public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, float minutesBought,
            long purchaseTime) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, minutesBought, purchaseTime);
        }
    }

    /** The backend did not register a purchase. */
    public static synchronized void lorlavelServerError() {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onErrorFromLorlavelServer();
        }
    }
}
