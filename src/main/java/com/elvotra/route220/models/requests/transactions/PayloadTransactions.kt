/*
 * Holds one nullable page number, used as PayloadTransactionsRequest's payload.
 */
package com.elvotra.route220.models.requests.transactions

data class PayloadTransactions(val page: Int?)
