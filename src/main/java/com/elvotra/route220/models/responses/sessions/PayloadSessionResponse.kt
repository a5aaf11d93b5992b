/*
 * Wraps the list of Session objects carried in a response payload.
 */
package com.elvotra.route220.models.responses.sessions

data class PayloadSessionResponse(
    val sessions: List<Session>
)
