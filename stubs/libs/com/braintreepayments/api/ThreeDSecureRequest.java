/* Stand-in for Braintree's drop-in (see BillingStandIn.java): what a 3-D Secure check is asked with. */
package com.braintreepayments.api;

public class ThreeDSecureRequest {
    public static final String VERSION_2 = "2";
    private String email, amount, versionRequested;
    private ThreeDSecurePostalAddress billingAddress;

    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getAmount() { return amount; }
    public void setAmount(String v) { amount = v; }
    public String getVersionRequested() { return versionRequested; }
    public void setVersionRequested(String v) { versionRequested = v; }
    public ThreeDSecurePostalAddress getBillingAddress() { return billingAddress; }
    public void setBillingAddress(ThreeDSecurePostalAddress v) { billingAddress = v; }
}
