/*
 * Declares a single POI details lookup that returns an unexecuted Retrofit Call.
 */
package com.elvotra.route220.repository.poi

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import retrofit2.Call

interface PoiDetailsRepository {
    fun getPoiDetails(payloadRequest: PayloadRequest): Call<PoiDetailsResponse>

}
