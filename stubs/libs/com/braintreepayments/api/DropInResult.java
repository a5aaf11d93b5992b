/* Stand-in for Braintree's drop-in (see BillingStandIn.java). */
package com.braintreepayments.api;

public class DropInResult {
    private final PaymentMethodNonce paymentMethodNonce;

    public DropInResult(PaymentMethodNonce paymentMethodNonce) {
        this.paymentMethodNonce = paymentMethodNonce;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return paymentMethodNonce;
    }
}
