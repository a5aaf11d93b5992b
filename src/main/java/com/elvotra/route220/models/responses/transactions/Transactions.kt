/*
 * Wraps the list of transactions carried inside a response payload.
 */
package com.elvotra.route220.models.responses.transactions

class Transactions(
    val transactions: List<Transaction>
)
