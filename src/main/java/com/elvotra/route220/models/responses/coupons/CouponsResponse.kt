/*
 * Gson wrapper that maps the JSON "payload" object onto the coupon list holder.
 */
package com.elvotra.route220.models.responses.coupons

import com.google.gson.annotations.SerializedName

class CouponsResponse(@SerializedName("payload") val payloadCouponsResponseResponse: Coupons)
