/*
 * Request data holding a subscription contract id and a nonce that may be null.
 */
package com.elvotra.route220.models.requests.credit

data class AddSubscriptionRequest(
    val userSubscriptionContractId: Int,
    val nonce: String?
)
