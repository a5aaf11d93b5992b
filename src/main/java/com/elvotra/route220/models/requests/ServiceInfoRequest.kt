/*
 * Gson request body holding only a language and an API method name.
 */
package com.elvotra.route220.models.requests

import com.google.gson.annotations.SerializedName

data class ServiceInfoRequest(
    @SerializedName("language") val language: String,
    @SerializedName("apiMethod") val apiMethod: String
)
