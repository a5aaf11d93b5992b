/*
 * Passes a PayloadRequest straight to the repository and returns its Retrofit Call without running
 * it, so the caller chooses execute or enqueue.
 */
package com.elvotra.route220.viewcontrollers.fragments.poi

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.repository.poi.PoiDetailsRepositoryImpl

import retrofit2.Call

class PoiViewModel(private val poiDetailsRepositoryImpl: PoiDetailsRepositoryImpl) {
    fun getPoiDetails(payloadRequest: PayloadRequest): Call<PoiDetailsResponse> {
        return poiDetailsRepositoryImpl.getPoiDetails(payloadRequest)
    }
}
