/* Stand-in for Braintree's drop-in (see BillingStandIn.java): what a drop-in the user left answers. */
package com.braintreepayments.api;

public class UserCanceledException extends Exception {
    public UserCanceledException(String message) {
        super(message);
    }
}
