/*
 * Declares key fob listing, adding and blocking; listing is typed as BuyKeyFobsResponse, while
 * adding and blocking return untyped Call<Any>.
 */
package com.elvotra.route220.repository.profile.keyfob

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.keyfobs.BuyKeyFobsResponse
import retrofit2.Call

interface KeyFobRepository {
    fun getKeyFobs(payloadRequest: PayloadRequest) : Call<BuyKeyFobsResponse>
    fun addKeyFob(payloadRequest: PayloadRequest): Call<Any>
    fun blockKeyFob(payloadRequest: PayloadRequest): Call<Any>
}
