/*
 * Loads service info by awaiting the result of getServiceInfoAsync inside a suspend function. It
 * posts that result to a private MutableLiveData, which is exposed read-only as userInfoResponse.
 * getServiceInfo returns that same holder, so callers of either member see one stream of values.
 */
package com.elvotra.route220.network.serviceInfoService

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfoResponse
import com.elvotra.route220.network.ApiService
import kotlinx.coroutines.CancellationException

class ServiceInfoDataSourceImpl (private val apiService: ApiService) : ServiceInfoDataSource {

    private val _userInfoResponse = MutableLiveData<ServiceInfoResponse>()
    override val userInfoResponse: LiveData<ServiceInfoResponse>
        get() = _userInfoResponse

    override suspend fun getServiceInfo(request: ServiceInfoRequest): LiveData<ServiceInfoResponse> {
        try {
            val fetchedServiceInfo = apiService
                .getServiceInfoAsync(request)
                .await()
            // postValue schedules the update on the main thread, so the returned holder may still
            // show the old value right after this returns.
            _userInfoResponse.postValue(fetchedServiceInfo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including a failed await, is only printed. The holder keeps its
            // previous value and the method still returns normally.
            e.printStackTrace()
        }
        return userInfoResponse
    }

}
