// Stand-in for the app store purchasing SDK's purchase answer: who bought, how the request ended and, for a successful one, the receipt.
package com.amazon.inapp.purchasing;

/**
 * Stand-in for the app store purchasing SDK's purchase answer: who bought, how the request ended
 * and, for a successful one, the receipt.
 */
public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String userId;
    private final PurchaseRequestStatus purchaseRequestStatus;
    private final Receipt receipt;

    public PurchaseResponse(String userId, PurchaseRequestStatus purchaseRequestStatus, Receipt receipt) {
        this.userId = userId;
        this.purchaseRequestStatus = purchaseRequestStatus;
        this.receipt = receipt;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return purchaseRequestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
