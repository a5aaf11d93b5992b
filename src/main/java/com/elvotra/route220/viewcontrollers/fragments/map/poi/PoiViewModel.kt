/*
 * Hands back the repository's Retrofit Call for POI details without running it, so callers must
 * execute or enqueue it. The class does not extend ViewModel.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.poi

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.repository.poi.PoiDetailsRepositoryImpl
import retrofit2.Call

class PoiViewModel(
    private val poiDetailsRepositoryImpl: PoiDetailsRepositoryImpl
) {
    fun getPoiDetails(payloadRequest: PayloadRequest): Call<PoiDetailsResponse> =
        poiDetailsRepositoryImpl.getPoiDetails(payloadRequest)
}
