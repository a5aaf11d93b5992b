/*
 * Top-level decoded reply with a success flag, an optional message, and markerPayload read from
 * the JSON key "payload".
 */
package com.elvotra.route220.models.responses.markers

import com.google.gson.annotations.SerializedName
import com.elvotra.route220.models.responses.message.Message

data class MarkersResponse (
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: Message?,
    @SerializedName("payload")
    val markerPayload: MarkerPayload?
)
