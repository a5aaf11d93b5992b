/*
 * Implements the sessions contract by forwarding each operation one-to-one to ApiService.
 * getSessions maps to getSessionsAsync, and the other two keep their names.
 */
package com.elvotra.route220.repository.sessions

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.models.responses.sessions.SessionStopResponse
import com.elvotra.route220.models.responses.sessions.SessionsResponse
import com.elvotra.route220.network.ApiService

import retrofit2.Call

class SessionsRepositoryImpl(
    private val apiService: ApiService
) : SessionsRepository {

    override fun getSessions(payloadSessionRequest: PayloadRequest): Call<SessionsResponse> {
        // This returns the Call as built; nothing is sent until the caller executes or enqueues
        // it.
        return apiService.getSessionsAsync(payloadSessionRequest)
    }

    override fun startSession(payloadRequest: PayloadStartSessionRequest): Call<Any> {
        // The start payload is passed unchanged, and interpreting the untyped Any body is left to
        // whoever runs the call.
        return apiService.startSession(payloadRequest)
    }

    override fun stopSession(payloadRequest: PayloadRequest): Call<SessionStopResponse> {
        return apiService.stopSession(payloadRequest)
    }
}
