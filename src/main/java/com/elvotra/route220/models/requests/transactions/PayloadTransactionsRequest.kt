/*
 * Wraps a PayloadTransactions page with language and apiMethod strings, each under an explicit
 * Gson JSON key.
 */
package com.elvotra.route220.models.requests.transactions

import com.google.gson.annotations.SerializedName

data class PayloadTransactionsRequest(
    @SerializedName("language")
    val language: String,
    @SerializedName("apiMethod")
    val apiMethod: String,
    @SerializedName("payload")
    val payload: PayloadTransactions
)
