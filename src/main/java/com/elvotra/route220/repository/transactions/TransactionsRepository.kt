/*
 * Declares how transactions are fetched with a dedicated PayloadTransactionsRequest, returning a
 * Retrofit call the caller must execute or enqueue.
 */
package com.elvotra.route220.repository.transactions

import com.elvotra.route220.models.requests.transactions.PayloadTransactionsRequest
import com.elvotra.route220.models.responses.transactions.TransactionsResponse

import retrofit2.Call

interface TransactionsRepository {

    fun getTransactions(payloadTransactionsRequest: PayloadTransactionsRequest): Call<TransactionsResponse>
}
