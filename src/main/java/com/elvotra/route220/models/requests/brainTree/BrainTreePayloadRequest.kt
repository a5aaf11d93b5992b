/*
 * Payment provider and nonce pair, serialized by Gson under the keys paymentProvider and nonce.
 */
package com.elvotra.route220.models.requests.brainTree

import com.google.gson.annotations.SerializedName

data class BrainTreePayloadRequest(
    @SerializedName("paymentProvider")
    val paymentProvider: String,
    @SerializedName("nonce")
    val nonce: String
)
