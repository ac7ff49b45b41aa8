// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap): only what this SDK calls.
package com.amazon.device.iap.model;

/** Answers PurchasingService.purchase: the receipt when SUCCESSFUL. */
public final class PurchaseResponse {
    /** How the purchase went (FAILED: the customer did not pay). */
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    /**
     * This stub's enum lacks ALREADY_PURCHASED, which Amazon's SDK can return.
     */
    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
