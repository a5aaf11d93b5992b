/*
 * Implements the SatisPay contract as a thin pass-through to the injected ApiService.
 */
package com.elvotra.route220.repository.satispay

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.satispay.SatisPayResponse
import com.elvotra.route220.network.ApiService

import retrofit2.Call

class SatisPayRepositoryImpl(
    private val apiService: ApiService
): SatisPayRepository {

    override fun getSatisPayUrl(payloadRequest: PayloadRequest): Call<SatisPayResponse> {
        // The payload goes through unchanged, and failures appear only once the caller executes or
        // enqueues this Call.
        return apiService.getSatisPayUrl(payloadRequest)
    }
}
