package com.lorlavel.tplib.model.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The items the user owns, as the in-app billing service listed them (each one verified).
 */
public class Inventory {
    private final List<GoogleOrder> purchases = new ArrayList<GoogleOrder>();

    public void addPurchase(GoogleOrder purchase) {
        purchases.add(purchase);
    }

    public List<GoogleOrder> getAllPurchases() {
        return purchases;
    }
}
