package com.elvotra.route220.models.requests.sessions

/**
 * Тело запроса для Транзакций
 */
data class PayloadSessionRequest (
    val payload: PayloadSession
)
