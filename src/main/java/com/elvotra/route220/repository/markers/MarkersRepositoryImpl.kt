/*
 * Loads markers by delegating to MarkersDataSource and switching that call onto the IO dispatcher.
 */
package com.elvotra.route220.repository.markers

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.markers.MarkersResponse
import com.elvotra.route220.network.markers.MarkersDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MarkersRepositoryImpl(private val markersDataSource: MarkersDataSource) : MarkersRepository {

    /**
     * A no-op observer attached with observeForever keeps the parameterless getMarkers LiveData
     * active from construction, regardless of any lifecycle owner.
     */
    init {
        markersDataSource.getMarkers().observeForever {  }
    }

    /**
     * Suspends the caller until the data source returns its LiveData on the IO dispatcher; later
     * values arrive through that LiveData.
     */
    override suspend fun getMarkers(payloadRequest: PayloadRequest): LiveData<MarkersResponse> {
        return withContext(Dispatchers.IO){
            markersDataSource.getMarkers(payloadRequest)
        }
    }
}
