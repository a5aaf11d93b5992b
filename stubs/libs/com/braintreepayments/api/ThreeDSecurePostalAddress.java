/* Stand-in for Braintree's drop-in (see BillingStandIn.java): the billing address a 3-D Secure check carries. */
package com.braintreepayments.api;

public class ThreeDSecurePostalAddress {
    private String givenName, surname, streetAddress, extendedAddress, locality, postalCode, countryCodeAlpha2;

    public String getGivenName() { return givenName; }
    public void setGivenName(String v) { givenName = v; }
    public String getSurname() { return surname; }
    public void setSurname(String v) { surname = v; }
    public String getStreetAddress() { return streetAddress; }
    public void setStreetAddress(String v) { streetAddress = v; }
    public String getExtendedAddress() { return extendedAddress; }
    public void setExtendedAddress(String v) { extendedAddress = v; }
    public String getLocality() { return locality; }
    public void setLocality(String v) { locality = v; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String v) { postalCode = v; }
    public String getCountryCodeAlpha2() { return countryCodeAlpha2; }
    public void setCountryCodeAlpha2(String v) { countryCodeAlpha2 = v; }
}
