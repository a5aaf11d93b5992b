/*
 * Stand-in for Braintree's drop-in payment UI (a billing service, not rebuilt here), in its 6.x API
 * (this package) and its 5.x API (dropin, models). No payment sheet can be shown: every drop-in answers
 * that the user cancelled, unpaid, unless a test's own call to setNextPayment gave the nonce of a
 * payment the user made.
 */
package com.braintreepayments.api;

public final class BillingStandIn {
    private static String nextNonce;

    private BillingStandIn() {}

    /** The nonce the next drop-in answers with, once; null: the next one is cancelled. */
    public static synchronized void setNextPayment(String nonce) {
        nextNonce = nonce;
    }

    /** The nonce of the payment made in this drop-in, or null when the user cancelled. */
    public static synchronized String takePayment() {
        String nonce = nextNonce;
        nextNonce = null;
        return nonce;
    }
}
