package com.elvotra.route220.models.responses.wallet

/**
 * The top-up the user needs before a session can start; no payload when none is needed.
 */
data class RequestTopUpAmountResponse(
    val payload: TopUpAmount?
)

/**
 * If the JSON has no amount, Gson leaves it at 0.
 */
data class TopUpAmount(
    val amount: Int
)
