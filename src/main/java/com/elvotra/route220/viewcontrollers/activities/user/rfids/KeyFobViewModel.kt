/*
 * Gives the key fob screens one object that forwards add, remove and list requests to a
 * KeyFobRepository. Each method returns the repository's Retrofit call, which the caller runs, as
 * BuyKeyfobActivity does with enqueue.
 */
package com.elvotra.route220.viewcontrollers.activities.user.rfids

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.keyfobs.BuyKeyFobsResponse
import com.elvotra.route220.repository.profile.keyfob.KeyFobRepository
import retrofit2.Call

class KeyFobViewModel(private val keyFobRepository: KeyFobRepository) {

    fun addKeyFob(payloadRequest: PayloadRequest): Call<Any> = keyFobRepository.addKeyFob(payloadRequest)

    /**
     * Removing maps to the repository's blockKeyFob call.
     */
    fun removeKeyFob(payloadRequest: PayloadRequest): Call<Any> = keyFobRepository.blockKeyFob(payloadRequest)

    fun getKeyFobs(payloadRequest: PayloadRequest): Call<BuyKeyFobsResponse> = keyFobRepository.getKeyFobs(payloadRequest)
}
