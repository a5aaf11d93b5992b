/* Stand-in for Braintree's 5.x drop-in (see ../BillingStandIn.java): what a 3-D Secure check is asked with. */
package com.braintreepayments.api.models;

public class ThreeDSecureRequest {
    public static final String VERSION_2 = "2";
    private String email, amount, versionRequested;
    private ThreeDSecurePostalAddress billingAddress;

    public ThreeDSecureRequest email(String v) { email = v; return this; }
    public ThreeDSecureRequest amount(String v) { amount = v; return this; }
    public ThreeDSecureRequest versionRequested(String v) { versionRequested = v; return this; }
    public ThreeDSecureRequest billingAddress(ThreeDSecurePostalAddress v) { billingAddress = v; return this; }
}
