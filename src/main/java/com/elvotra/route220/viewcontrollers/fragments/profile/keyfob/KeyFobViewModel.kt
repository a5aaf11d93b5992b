/*
 * Hands key fob add and removal payloads to the repository and returns its Retrofit calls; removal
 * goes through the repository's blockKeyFob method.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.keyfob

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.repository.profile.keyfob.KeyFobRepository

import retrofit2.Call

class KeyFobViewModel(private val keyFobRepository: KeyFobRepository) {
    fun addKeyFob(payloadRequest: PayloadRequest): Call<Any> = keyFobRepository.addKeyFob(payloadRequest)

    fun removeKeyFob(payloadRequest: PayloadRequest): Call<Any> = keyFobRepository.blockKeyFob(payloadRequest)

}
