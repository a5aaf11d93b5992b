/* Stand-in for Braintree's drop-in (see BillingStandIn.java). */
package com.braintreepayments.api;

public interface ClientTokenProvider {
    void getClientToken(ClientTokenCallback callback);
}
