package com.elvotra.route220.models.requests.sessions

/**
 * Тело запроса для Транзакций
 */
data class PayloadSession (
    val sessionType: String?,
    val page: Int?,
    val connectorId: Int?,
    val group: Int?
)
