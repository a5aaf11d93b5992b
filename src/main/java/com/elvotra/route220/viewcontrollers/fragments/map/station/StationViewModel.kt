/*
 * Passes each of three station requests straight to the station details repository and hands the
 * resulting Retrofit call back to the caller; none of the calls runs here.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.station

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.repository.station.StationDetailsRepositoryImpl

import retrofit2.Call

/**
 * Every method forwards its PayloadRequest unchanged and returns the repository's Call without
 * enqueuing or executing it, so the caller decides when the network request runs and handles the
 * response or failure.
 */
class StationViewModel(private val stationDetailsRepositoryImpl: StationDetailsRepositoryImpl) {

    fun getStationDetails(payloadRequest: PayloadRequest): Call<StationDetailsResponse> {
        return stationDetailsRepositoryImpl.getStationDetails(payloadRequest)
    }

    fun favoriteStation(payloadRequest: PayloadRequest): Call<Any> {
        return stationDetailsRepositoryImpl.favoriteStation(payloadRequest)
    }

    fun stationReminder(payloadRequest: PayloadRequest): Call<Any> {
        return stationDetailsRepositoryImpl.stationReminder(payloadRequest)
    }

}
