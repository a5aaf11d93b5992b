/*
 * Gson target whose JSON "payload" object becomes the Transactions wrapper.
 */
package com.elvotra.route220.models.responses.transactions

import com.google.gson.annotations.SerializedName

class TransactionsResponse(
    @SerializedName("payload") val payloadTransactionsResponse: Transactions
)
