/*
 * Holds the map screen's marker data: mapModel asks the repository for markers with the
 * constructor's request through lazyDeferred. reFetch sends a different request to the same
 * repository call and does not return its result.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.asda.bih.internal.lazyDeferred
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.markers.MarkersResponse
import com.elvotra.route220.repository.markers.MarkersRepository
import kotlinx.coroutines.Deferred

@Suppress("EXPERIMENTAL_API_USAGE")
class MapViewModel(
    private val markersRepository: MarkersRepository,
    private val payloadRequest: PayloadRequest

) : ViewModel() {
    val mapModel: Deferred<LiveData<MarkersResponse>> by lazyDeferred {
        markersRepository.getMarkers(payloadRequest)
    }

    suspend fun reFetch(
        payloadRequest: PayloadRequest
    ) {
        markersRepository.getMarkers(payloadRequest)
    }
}
