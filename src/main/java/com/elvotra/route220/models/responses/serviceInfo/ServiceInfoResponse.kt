/*
 * Wraps the service notices; the JSON key success is read into the property named response, and
 * payload into payload.
 */
package com.elvotra.route220.models.responses.serviceInfo

import com.google.gson.annotations.SerializedName

data class ServiceInfoResponse(
    @SerializedName("success")
    val response: Boolean,
    @SerializedName("payload")
    val payload: ServiceInfoPayload
)
