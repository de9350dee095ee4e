// Stand-in for the Play Store's in-app billing service (API 3), the binder that a test hands to the app's binding.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (API 3), the binder that a test hands to the
 * app's binding. It answers unpaid: billing is supported, the user owns nothing, and a purchase
 * request ends at once as cancelled by the user. Only a test's own calls add owned purchases
 * (addOwnedPurchase) or give purchase requests a buy page (setBuyIntent). Consuming removes an owned
 * in-app item.
 */
public class StandInInAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases by purchase token: item type, purchase data, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PendingIntent buyIntent;

    /**
     * Test-only: the user owns this purchase. purchaseData is the signed JSON, which carries the
     * "purchaseToken" that consuming it takes.
     */
    public synchronized void addOwnedPurchase(String itemType, String purchaseData, String signature)
            throws JSONException {
        owned.put(new JSONObject(purchaseData).getString("purchaseToken"),
                new String[] { itemType, purchaseData, signature });
    }

    /**
     * Test-only: purchase requests are accepted and open this buy page; the test then gives the
     * screen the buy page's result itself.
     */
    public synchronized void setBuyIntent(PendingIntent buyIntent) {
        this.buyIntent = buyIntent;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle response = new Bundle();
        if (buyIntent == null) {
            response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putParcelable("BUY_INTENT", buyIntent);
        }
        return response;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = owned.get(purchaseToken);
        if (purchase == null || !"inapp".equals(purchase[0])) {
            return RESULT_ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return RESULT_OK;
    }
}
