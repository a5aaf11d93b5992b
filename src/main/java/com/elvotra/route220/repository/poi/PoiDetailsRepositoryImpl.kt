/*
 * Passes POI detail requests straight to ApiService; the returned Call has not run yet, and
 * Retrofit allows each Call to execute only once.
 */
package com.elvotra.route220.repository.poi

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.network.ApiService
import retrofit2.Call

class PoiDetailsRepositoryImpl(private val apiService: ApiService) : PoiDetailsRepository {

    override fun getPoiDetails(payloadRequest: PayloadRequest): Call<PoiDetailsResponse> {
        return apiService.getPoiDetails(payloadRequest)
    }


}
