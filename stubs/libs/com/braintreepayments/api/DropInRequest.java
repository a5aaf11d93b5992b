/* Stand-in for Braintree's drop-in (see BillingStandIn.java). */
package com.braintreepayments.api;

public class DropInRequest {
    private ThreeDSecureRequest threeDSecureRequest;

    public ThreeDSecureRequest getThreeDSecureRequest() { return threeDSecureRequest; }
    public void setThreeDSecureRequest(ThreeDSecureRequest v) { threeDSecureRequest = v; }
}
