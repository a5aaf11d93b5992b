/*
 * Fetches an advertisement as an unexecuted Retrofit Call built from a payload request.
 */
package com.elvotra.route220.repository.adv

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.adv.AdvResponse
import retrofit2.Call

interface AdvRepository {

    fun getAdvertisement(payloadRequest: PayloadRequest) : Call<AdvResponse>
}
