// Stand-in for the Play Store's billing service (API 2), the binder that a test hands to the app's binding.
package com.android.vending.billing;

import android.os.Bundle;

/**
 * Stand-in for the Play Store's billing service (API 2), the binder that a test hands to the
 * app's binding. It answers unpaid: billing is supported and every request is accepted with nothing
 * to report (no purchases); only the store's broadcasts, which a test sends itself, tell of one.
 */
public class StandInMarketBillingService extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        return response;
    }
}
