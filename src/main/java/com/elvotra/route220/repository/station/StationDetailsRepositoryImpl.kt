/*
 * Implements the station contract by sending each of its three operations straight to the injected
 * ApiService with the same payload.
 */
package com.elvotra.route220.repository.station

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.network.ApiService

import retrofit2.Call

class StationDetailsRepositoryImpl(
    private val apiService: ApiService
) : StationDetailsRepository {

    override fun getStationDetails(payloadRequest: PayloadRequest): Call<StationDetailsResponse> {
        return apiService.getStationDetails(payloadRequest)
    }

    override fun favoriteStation(payloadRequest: PayloadRequest): Call<Any> {
        // favoriteStation and stationReminder yield Call<Any>, so any parsing of their bodies
        // falls to the caller once the call is run.
        return apiService.favoriteStation(payloadRequest)
    }

    override fun stationReminder(payloadRequest: PayloadRequest): Call<Any> {
        return apiService.stationReminder(payloadRequest)
    }
}
