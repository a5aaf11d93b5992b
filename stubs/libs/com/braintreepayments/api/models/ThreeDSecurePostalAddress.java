/* Stand-in for Braintree's 5.x drop-in (see ../BillingStandIn.java): the billing address of a 3-D Secure check. */
package com.braintreepayments.api.models;

public class ThreeDSecurePostalAddress {
    private String givenName, surname, streetAddress, extendedAddress, locality, postalCode, countryCodeAlpha2;

    public ThreeDSecurePostalAddress givenName(String v) { givenName = v; return this; }
    public ThreeDSecurePostalAddress surname(String v) { surname = v; return this; }
    public ThreeDSecurePostalAddress streetAddress(String v) { streetAddress = v; return this; }
    public ThreeDSecurePostalAddress extendedAddress(String v) { extendedAddress = v; return this; }
    public ThreeDSecurePostalAddress locality(String v) { locality = v; return this; }
    public ThreeDSecurePostalAddress postalCode(String v) { postalCode = v; return this; }
    public ThreeDSecurePostalAddress countryCodeAlpha2(String v) { countryCodeAlpha2 = v; return this; }
}
