/*
 * Maps each key fob operation one-to-one onto ApiService and returns the Retrofit Call without
 * executing it.
 */
package com.elvotra.route220.repository.profile.keyfob

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.keyfobs.BuyKeyFobsResponse
import com.elvotra.route220.network.ApiService
import retrofit2.Call

class KeyFobRepositoryImpl(private val apiService: ApiService) : KeyFobRepository {

    /**
     * Listing is typed as BuyKeyFobsResponse; the caller must enqueue or execute the Call to send
     * the request.
     */
    override fun getKeyFobs(payloadRequest: PayloadRequest): Call<BuyKeyFobsResponse> {
        return apiService.getKeyFobs(payloadRequest)
    }

    /**
     * Add and block return Call<Any>, which leaves any response body untyped for the caller.
     */
    override fun addKeyFob(payloadRequest: PayloadRequest): Call<Any> {
        return apiService.addKeyFob(payloadRequest)
    }

    override fun blockKeyFob(payloadRequest: PayloadRequest): Call<Any> {
        return apiService.blockKeyFob(payloadRequest)
    }

}
