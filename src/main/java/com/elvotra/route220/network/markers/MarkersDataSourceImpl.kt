/*
 * Keeps the markers of the last answered request in one LiveData and fetches new ones through
 * ApiService on demand; both getMarkers overloads hand out that same holder.
 */
package com.elvotra.route220.network.markers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.markers.MarkersResponse
import com.elvotra.route220.network.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MarkersDataSourceImpl(private val apiService: ApiService) : MarkersDataSource {

    /**
     * Every request shares this holder, so answers are posted in the order they arrive and the
     * last to arrive wins, not the last asked.
     */
    private val _markers = MutableLiveData<MarkersResponse>()

    override fun getMarkers(): LiveData<MarkersResponse> = _markers

    /**
     * Enqueues the request and returns the holder at once; a successful answer is posted to it,
     * a failure leaves its previous value.
     */
    override fun getMarkers(payloadRequest: PayloadRequest): LiveData<MarkersResponse> {
        apiService.getMarkers(payloadRequest).enqueue(object : Callback<MarkersResponse> {
            override fun onResponse(call: Call<MarkersResponse>, response: Response<MarkersResponse>) {
                if (response.isSuccessful) {
                    // postValue lets the callback thread set the value; a successful answer with
                    // no body posts null.
                    _markers.postValue(response.body())
                }
            }

            override fun onFailure(call: Call<MarkersResponse>, t: Throwable) {
                t.printStackTrace()
            }
        })
        return _markers
    }
}
