/*
 * Order built from a backend response map: "lorlavelState" goes to the Order superclass and
 * "purchaseToken" is kept as the purchase data.
 */
package com.lorlavel.tplib.model;

import com.lorlavel.tplib.model.internal.net.RemoteResult;

import java.util.Map;

public class AmazonOrder extends Order {
    private String purchaseData;

    /**
     * An order as the backend answers a registered app-store receipt: "lorlavelState" and the
     * receipt's "purchaseToken".
     */
    public AmazonOrder(Map<String, Object> order) {
        super(RemoteResult.valueForKey(order, "lorlavelState"));
        purchaseData = RemoteResult.valueForKey(order, "purchaseToken");
    }

    public String getPurchaseData() {
        return purchaseData;
    }
}
