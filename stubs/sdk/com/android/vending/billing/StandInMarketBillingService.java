package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

/**
 * Stand-in for the Play Store's billing service (API 2), the binder that a test hands to the
 * app's binding. It answers unpaid: billing is supported, every request is accepted with nothing to
 * report (no purchases, nothing to restore), and a purchase request ends at once as cancelled by
 * the user. Only a test's own setPurchaseIntent gives a purchase request a buy page.
 */
public class StandInMarketBillingService extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private long nextRequestId = 1;
    private PendingIntent purchaseIntent;

    /**
     * Test-only: purchase requests are accepted and open this buy page; the test then sends the
     * store's RESPONSE_CODE and PURCHASE_STATE_CHANGED broadcasts itself.
     */
    public synchronized void setPurchaseIntent(PendingIntent purchaseIntent) {
        this.purchaseIntent = purchaseIntent;
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        if ("REQUEST_PURCHASE".equals(method) && purchaseIntent == null) {
            response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return response;
        }
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("REQUEST_PURCHASE".equals(method)) {
            response.putParcelable("PURCHASE_INTENT", purchaseIntent);
        }
        if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putLong("REQUEST_ID", nextRequestId++);
        }
        return response;
    }
}
