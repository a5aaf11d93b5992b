/*
 * Implements the payment repository as a thin pass-through. Every method forwards its payload
 * unchanged to the matching ApiService method and returns the resulting Retrofit Call without
 * executing it. It keeps no state, adds no error handling and does no mapping, so request sending,
 * response parsing and failures are left to ApiService and to whoever runs the Call.
 */
package com.elvotra.route220.repository.brainTree

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.network.ApiService
import retrofit2.Call

class BrainTreeRepositoryImpl(private val apiService: ApiService) : BrainTreeRepository {

    /**
     * Only this call has a typed response body. The other methods return Call<Any>, so their
     * callers must interpret the body themselves.
     */
    override fun getBrainTreeTokenWithoutVault(payloadRequest: PayloadRequest): Call<BrainTreeResponse> {
        return apiService.getBrainTreeTokenWithoutVault(payloadRequest)
    }

    override fun createPaymentMethod(brainTreeRequest: PayloadRequest) : Call<Any> {
        return apiService.createPaymentMethod(brainTreeRequest)
    }

    override fun selectDefaultPaymentMethod(brainTreeRequest: PayloadRequest): Call<Any> {
        return apiService.selectDefaultPaymentMethod(brainTreeRequest)
    }

    override fun deletePaymentMethod(brainTreeRequest: PayloadRequest): Call<Any> {
        return apiService.deletePaymentMethod(brainTreeRequest)
    }

    override fun addCredit(creditRequest: PayloadRequest): Call<Any> {
        return apiService.addCredit(creditRequest)
    }

    override fun buySubscription(buySubPayloadRequest: PayloadRequest): Call<Any> {
        return apiService.buySubscription(buySubPayloadRequest)
    }

    override fun buyKeyFob(buyKeyFobPayloadRequest: PayloadRequest): Call<Any> {
        return apiService.buyKeyFob(buyKeyFobPayloadRequest)
    }
}
