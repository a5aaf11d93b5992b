/* Stand-in for Braintree's drop-in (see BillingStandIn.java). */
package com.braintreepayments.api;

public interface DropInListener {
    void onDropInSuccess(DropInResult dropInResult);

    void onDropInFailure(Exception error);
}
