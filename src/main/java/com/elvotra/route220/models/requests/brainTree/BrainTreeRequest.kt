/*
 * Wraps a BrainTreePayloadRequest so it serializes nested under the JSON key payload.
 */
package com.elvotra.route220.models.requests.brainTree

import com.google.gson.annotations.SerializedName

data class BrainTreeRequest(
    @SerializedName("payload")
    val brainTreePayloadRequest: BrainTreePayloadRequest
)
