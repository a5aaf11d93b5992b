/*
 * Gson wrapper that maps the JSON "payload" field onto a PayloadSessionResponse.
 */
package com.elvotra.route220.models.responses.sessions

import com.google.gson.annotations.SerializedName

data class SessionsResponse(
    @SerializedName("payload")
    val payloadSessionResponse: PayloadSessionResponse
)
