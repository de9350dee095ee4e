package com.lorlavel.tplib.billing;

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
