package com.elvotra.route220.models.requests.sessions

/**
 * The session to stop.
 */
data class PayloadStopSession(
    val sessionId: String
)
