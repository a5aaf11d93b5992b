/*
 * Implements the transactions contract as a pass-through to ApiService.getTransactions.
 */
package com.elvotra.route220.repository.transactions

import com.elvotra.route220.models.requests.transactions.PayloadTransactionsRequest
import com.elvotra.route220.models.responses.transactions.TransactionsResponse
import com.elvotra.route220.network.ApiService

import retrofit2.Call

class TransactionsRepositoryImpl(
    private val apiService: ApiService
): TransactionsRepository {

    override fun getTransactions(payloadTransactionsRequest: PayloadTransactionsRequest): Call<TransactionsResponse> {
        // Each invocation builds a fresh Call. A Retrofit Call runs only once, so a retry needs a
        // new invocation or clone().
        return apiService.getTransactions(payloadTransactionsRequest)
    }
}
