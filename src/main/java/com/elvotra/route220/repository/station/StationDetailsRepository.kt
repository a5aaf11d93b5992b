/*
 * Declares three station operations, all taking a PayloadRequest and returning Retrofit calls that
 * have not yet run. Two of them have untyped Any bodies.
 */
package com.elvotra.route220.repository.station

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.station.StationDetailsResponse

import retrofit2.Call

interface StationDetailsRepository {

    fun getStationDetails(payloadRequest: PayloadRequest) : Call<StationDetailsResponse>
    fun favoriteStation(payloadRequest: PayloadRequest) : Call<Any>
    fun stationReminder(payloadRequest: PayloadRequest) : Call<Any>
}
