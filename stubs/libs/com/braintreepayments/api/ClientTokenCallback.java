/* Stand-in for Braintree's drop-in (see BillingStandIn.java). */
package com.braintreepayments.api;

public interface ClientTokenCallback {
    void onSuccess(String clientToken);

    void onFailure(Exception error);
}
