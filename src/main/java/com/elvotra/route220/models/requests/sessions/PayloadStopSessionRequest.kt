package com.elvotra.route220.models.requests.sessions

/**
 * Тело запроса для остановки зарядки
 */
data class PayloadStopSessionRequest (
    val payload: PayloadStopSession
)
