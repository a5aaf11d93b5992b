/*
 * Declares marker loading as a suspend call that hands back marker data as observable LiveData.
 */
package com.elvotra.route220.repository.markers

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.markers.MarkersResponse

interface MarkersRepository {
    suspend fun getMarkers(payloadRequest: PayloadRequest): LiveData<MarkersResponse>
}
