package com.lorlavel.tplib.model;

public class AmazonOrder extends Order {
    private String purchaseData;

    public String getPurchaseData() {
        return purchaseData;
    }
}
