package com.elvotra.route220.models.requests.sessions

import com.google.gson.annotations.SerializedName

/**
 * Тело запроса для начала зарядки
 */
data class PayloadStartSessionRequest(
    @SerializedName("language")
    val language: String,
    @SerializedName("apiMethod")
    val apiMethod: String,
    @SerializedName("payload")
    val payload: PayloadStartSession
)
