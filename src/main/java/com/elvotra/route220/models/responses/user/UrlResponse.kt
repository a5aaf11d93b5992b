/*
 * Gson wrapper that reads a Url from the JSON key payload, which may be null.
 */
package com.elvotra.route220.models.responses.user

import com.google.gson.annotations.SerializedName

data class UrlResponse(
    @SerializedName("payload") val payload: Url?
)
