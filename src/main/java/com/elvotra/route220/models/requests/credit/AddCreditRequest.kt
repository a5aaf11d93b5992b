/*
 * Request data holding a Double amount and a nonce that may be null.
 */
package com.elvotra.route220.models.requests.credit

data class AddCreditRequest (
    val amount: Double,
    val nonce: String?
    )
