/*
 * Declares how subscriptions are requested with a PayloadRequest, returning a Retrofit call for
 * the caller to run.
 */
package com.elvotra.route220.repository.profile.subscriptions

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.subscriptions.UserSubscriptionsResponse

import retrofit2.Call

interface SubscriptionsRepository {

    fun getSubscricptions(payloadRequest: PayloadRequest): Call<UserSubscriptionsResponse>
}
