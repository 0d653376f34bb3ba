// Stand-in for Amazon In-App Purchasing's ProductDataResponse (minimal: id and status).
package com.amazon.device.iap.model;

/**
 * Keeps no product data or unavailable skus, unlike the library's class.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
