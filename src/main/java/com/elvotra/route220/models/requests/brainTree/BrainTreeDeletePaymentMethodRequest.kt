/*
 * Request data pairing a payment provider with a token, without SerializedName annotations.
 */
package com.elvotra.route220.models.requests.brainTree

data class BrainTreeDeletePaymentMethodRequest(
    val paymentProvider: String,
    val token: String
)
