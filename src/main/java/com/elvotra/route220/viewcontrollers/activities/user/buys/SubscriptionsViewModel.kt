/*
 * Delegates to `SubscriptionsRepositoryImpl.getSubscricptions` and returns the unexecuted Retrofit
 * `Call` for a `UserSubscriptionsResponse`. The class keeps no state beyond the injected
 * repository.
 */
package com.elvotra.route220.viewcontrollers.activities.user.buys

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.subscriptions.UserSubscriptionsResponse
import com.elvotra.route220.repository.profile.subscriptions.SubscriptionsRepositoryImpl
import retrofit2.Call

class SubscriptionsViewModel(private val subscriptionsRepositoryImpl: SubscriptionsRepositoryImpl) {

    fun getSubscriptions(payloadRequest: PayloadRequest): Call<UserSubscriptionsResponse> =
        subscriptionsRepositoryImpl.getSubscricptions(payloadRequest)

}
