/* Stand-in for Braintree's 5.x drop-in (see ../../BillingStandIn.java). */
package com.braintreepayments.api.dropin.utils;

public enum PaymentMethodType {
    VISA, MASTERCARD, PAYPAL, GOOGLE_PAYMENT, UNKNOWN
}
