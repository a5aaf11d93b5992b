/*
 * Holds the list of coupons that the coupon response's payload is parsed into.
 */
package com.elvotra.route220.models.responses.coupons

data class Coupons(val coupons:List<Coupon>)
