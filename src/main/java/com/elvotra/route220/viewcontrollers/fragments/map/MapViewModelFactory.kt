/*
 * Supplies the lifecycle ViewModel provider with MapViewModel instances, each built from the same
 * repository and request.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.repository.markers.MarkersRepository

@Suppress("UNCHECKED_CAST")
class MapViewModelFactory(
    private val markersRepository: MarkersRepository,
    private val payloadRequest: PayloadRequest
) : ViewModelProvider.Factory {
    /**
     * modelClass is never read and the cast to T is unchecked here, so this factory fits only
     * requests for MapViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MapViewModel(markersRepository, payloadRequest) as T
    }
}
