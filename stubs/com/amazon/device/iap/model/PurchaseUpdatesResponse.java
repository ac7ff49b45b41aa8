// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap): only what this SDK calls.
package com.amazon.device.iap.model;

import java.util.List;

/** Answers PurchasingService.getPurchaseUpdates: the customer's receipts. */
public final class PurchaseUpdatesResponse {
    /** How the request went. */
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * Every receipt comes at once; Amazon's response also has hasMore and getUserData, absent
     * here.
     */
    public List<Receipt> getReceipts() {
        return receipts;
    }
}
