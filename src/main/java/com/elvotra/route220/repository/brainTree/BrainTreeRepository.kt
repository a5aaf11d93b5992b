/*
 * Groups the payment operations: fetching a token, creating, selecting and deleting payment
 * methods, adding credit, and buying a subscription or key fob. Each takes a payload request and
 * returns a Retrofit Call, and every one except the token fetch is typed Call<Any>.
 */
package com.elvotra.route220.repository.brainTree

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.braintree.BrainTreeResponse
import retrofit2.Call

interface BrainTreeRepository {

    fun getBrainTreeTokenWithoutVault(payloadRequest: PayloadRequest) : Call<BrainTreeResponse>

    fun createPaymentMethod(brainTreeRequest: PayloadRequest): Call<Any>

    fun selectDefaultPaymentMethod(brainTreeRequest: PayloadRequest) : Call<Any>

    fun deletePaymentMethod(brainTreeRequest: PayloadRequest) : Call<Any>

    fun addCredit(creditRequest: PayloadRequest): Call<Any>

    fun buySubscription(buySubPayloadRequest: PayloadRequest) : Call<Any>

    fun buyKeyFob(buyKeyFobPayloadRequest: PayloadRequest) : Call<Any>
}
