/*
 * Passes a transactions request straight to the repository and returns the Call without running
 * it, so the caller decides when to enqueue it and handles the callback.
 */
package com.elvotra.route220.viewcontrollers.fragments.transactions

import com.elvotra.route220.models.requests.transactions.PayloadTransactionsRequest
import com.elvotra.route220.models.responses.transactions.TransactionsResponse
import com.elvotra.route220.repository.transactions.TransactionsRepository

import retrofit2.Call

class TransactionsViewModel(private val transactionsRepository: TransactionsRepository) {
    fun getTransaction(transactionsRequest: PayloadTransactionsRequest): Call<TransactionsResponse> =
        transactionsRepository.getTransactions(transactionsRequest)
}
