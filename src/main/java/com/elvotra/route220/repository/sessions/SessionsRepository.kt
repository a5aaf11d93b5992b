/*
 * Declares the session operations: listing sessions, starting one with its own request type, and
 * stopping one. Each returns a Retrofit call that has not yet run.
 */
package com.elvotra.route220.repository.sessions

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.models.responses.sessions.SessionStopResponse
import com.elvotra.route220.models.responses.sessions.SessionsResponse

import retrofit2.Call

interface SessionsRepository {

    fun getSessions(payloadSessionRequest: PayloadRequest) : Call<SessionsResponse>

    /**
     * The response body is typed Any, so callers get no parsed model back from this call.
     */
    fun startSession(payloadRequest: PayloadStartSessionRequest) : Call<Any>

    fun stopSession(payloadStopSessionRequest: PayloadRequest) : Call<SessionStopResponse>
}
