/*
 * Passes an advertisement request straight to the repository and returns the Retrofit Call it
 * gives back unchanged, so the caller runs the call, by execute or enqueue, and reads the
 * AdvResponse.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.sheets

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.adv.AdvResponse
import com.elvotra.route220.repository.adv.AdvRepositoryImpl
import retrofit2.Call

class AdvertisementViewModel(private val advRepositoryImpl: AdvRepositoryImpl) {

    fun getAdvertisement(payloadRequest: PayloadRequest): Call<AdvResponse> {
        return advRepositoryImpl.getAdvertisement(payloadRequest)
    }
}
