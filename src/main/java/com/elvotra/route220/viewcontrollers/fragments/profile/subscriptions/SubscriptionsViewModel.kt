/*
 * Forwards a subscription contract list payload to the repository's getSubscricptions method and
 * returns the Retrofit call it gets back for the caller to run.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.subscriptions

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.subscriptions.UserSubscriptionsResponse
import com.elvotra.route220.repository.profile.subscriptions.SubscriptionsRepositoryImpl

import retrofit2.Call

class SubscriptionsViewModel(private val subscriptionsRepositoryImpl: SubscriptionsRepositoryImpl)  {
    fun getSubscriptions(payloadRequest: PayloadRequest): Call<UserSubscriptionsResponse> = subscriptionsRepositoryImpl.getSubscricptions(payloadRequest)
}
