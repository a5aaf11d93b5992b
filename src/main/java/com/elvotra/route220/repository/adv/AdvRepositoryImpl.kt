/*
 * Implements the advertisement repository by handing the payload to ApiService.getAdv and
 * returning its Call unexecuted. Nothing is sent until the caller executes or enqueues it.
 */
package com.elvotra.route220.repository.adv

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.adv.AdvResponse
import com.elvotra.route220.network.ApiService
import retrofit2.Call

class AdvRepositoryImpl(private val apiService: ApiService) : AdvRepository {

    override fun getAdvertisement(payloadRequest: PayloadRequest): Call<AdvResponse> {
        return apiService.getAdv(payloadRequest)
    }
}
