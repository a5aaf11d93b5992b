package com.elvotra.route220.network.markers

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.markers.MarkersResponse

/**
 * The implementation returns the same holder from both methods, so observers of either see every
 * answer posted.
 */
interface MarkersDataSource {

    /** The holder the last request posted to. */
    fun getMarkers(): LiveData<MarkersResponse>

    /** Asks for the markers of the request's area; the answer is posted to the same holder. */
    fun getMarkers(payloadRequest: PayloadRequest): LiveData<MarkersResponse>
}
