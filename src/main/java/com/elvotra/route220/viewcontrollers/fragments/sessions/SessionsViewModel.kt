/*
 * Thin layer between the session fragments and the repository. Each method returns the
 * repository's result unchanged, and the caller enqueues it.
 */
package com.elvotra.route220.viewcontrollers.fragments.sessions

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.sessions.PayloadStartSessionRequest
import com.elvotra.route220.repository.sessions.SessionsRepository

/**
 * Plain class holding no state besides the repository; callers construct it directly.
 */
class SessionsViewModel(private val sessionsRepository: SessionsRepository) {
    fun getSessions(sessionRequest: PayloadRequest) =
       this.sessionsRepository.getSessions(sessionRequest)

    fun startSession(payloadRequest: PayloadStartSessionRequest) =
        this.sessionsRepository.startSession(payloadRequest)

    fun stopSession(payloadRequest: PayloadRequest) =
        this.sessionsRepository.stopSession(payloadRequest)
}
