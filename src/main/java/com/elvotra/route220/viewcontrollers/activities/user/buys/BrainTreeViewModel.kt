/*
 * Stateless wrapper that passes each payment request straight to the injected
 * `BrainTreeRepository`. It returns the Retrofit `Call` without executing it, so the caller
 * decides whether to enqueue or execute it.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import com.elvotra.route220.repository.brainTree.BrainTreeRepository
import retrofit2.Call

class BrainTreeViewModel (private val brainTreeRepository: BrainTreeRepository) {

    /**
     * Only the token call has a typed response; every other method returns `Call<Any>`, leaving
     * the body untyped.
     */
    fun getBrainTreeTokenWithoutVault(payloadRequest: PayloadRequest): Call<BrainTreeResponse> =
        brainTreeRepository.getBrainTreeTokenWithoutVault(payloadRequest)

    fun createPaymentMethod(brainTreeRequest: PayloadRequest): Call<Any> =
        brainTreeRepository.createPaymentMethod(brainTreeRequest)

    /**
     * This forwards to the repository's `createPaymentMethod`, so it issues the same call as
     * `createPaymentMethod` above.
     */
    fun selectDefaultPaymentMethod(brainTreeRequest: PayloadRequest): Call<Any> =
            brainTreeRepository.createPaymentMethod(brainTreeRequest)


    fun deletePaymentMethod(brainTreeRequest: PayloadRequest): Call<Any> =
        brainTreeRepository.deletePaymentMethod(brainTreeRequest)

    fun addCredit(creditPayloadRequest: PayloadRequest): Call<Any> =
        brainTreeRepository.addCredit(creditPayloadRequest)

    fun buySubscription(buySubPayloadRequest: PayloadRequest): Call<Any> =
        brainTreeRepository.buySubscription(buySubPayloadRequest)

    fun buyKeyFob(buyKeyFobRequest: PayloadRequest): Call<Any> =
            brainTreeRepository.buyKeyFob(buyKeyFobRequest)
}
