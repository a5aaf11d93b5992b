/*
 * Gson request body with a language, an API method name and an optional payload serialized under
 * the key payload.
 */
package com.elvotra.route220.models.requests

import com.google.gson.annotations.SerializedName

data class PayloadRequest(
    @SerializedName("language") val language: String,
    @SerializedName("apiMethod") val apiMethod: String,
    @SerializedName("payload") val markerRequestPayload: Any? = null
)
