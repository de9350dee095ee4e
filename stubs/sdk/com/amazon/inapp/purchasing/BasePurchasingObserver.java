// Stand-in for the app store purchasing SDK's observer base class: PurchasingManager calls these; subclasses override the ones they need.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for the app store purchasing SDK's observer base class: PurchasingManager calls these;
 * subclasses override the ones they need.
 */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
