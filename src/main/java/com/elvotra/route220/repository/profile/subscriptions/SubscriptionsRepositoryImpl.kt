/*
 * Implements the subscriptions contract by passing the payload straight through to
 * ApiService.getSubscriptions.
 */
package com.elvotra.route220.repository.profile.subscriptions

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.subscriptions.UserSubscriptionsResponse
import com.elvotra.route220.network.ApiService

import retrofit2.Call

class SubscriptionsRepositoryImpl(
    private val apiService: ApiService
): SubscriptionsRepository {

    override fun getSubscricptions(payloadRequest: PayloadRequest): Call<UserSubscriptionsResponse> {
        // No checks or mapping are added, so any network or HTTP error shows up only when the
        // caller runs the returned Call.
        return apiService.getSubscriptions(payloadRequest)
    }
}
