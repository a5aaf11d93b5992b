/*
 * Passes an advertisement request to the repository and returns its Retrofit call as is, so the
 * caller decides how to run it.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.adv.AdvResponse
import com.elvotra.route220.repository.adv.AdvRepositoryImpl
import retrofit2.Call

class AdvertisementViewModel(private val advRepositoryImpl : AdvRepositoryImpl) {


    fun getAdvertisement(payloadRequest: PayloadRequest) :Call<AdvResponse> {
         return advRepositoryImpl.getAdvertisement(payloadRequest)
    }
}
