/*
 * Implements the service info contract over a ServiceInfoDataSource, running each lookup on the IO
 * dispatcher while the calling coroutine suspends.
 */
package com.elvotra.route220.repository.serviceInfo

import androidx.lifecycle.LiveData

import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfoResponse
import com.elvotra.route220.network.serviceInfoService.ServiceInfoDataSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServiceInfoRepositoryImpl(
    private val serviceInfoDataSource: ServiceInfoDataSource
) : ServiceInfoRepository {

    /**
     * Reads userInfoResponse once at construction and discards its result.
     */
    init {
        serviceInfoDataSource.userInfoResponse
    }

    override suspend fun getServiceInfo(request: ServiceInfoRequest): LiveData<ServiceInfoResponse> {
        // withContext switches to the IO thread pool for the data source call, then resumes on the
        // caller's own dispatcher with the returned LiveData.
        return withContext(Dispatchers.IO) {
            serviceInfoDataSource.getServiceInfo(request)
        }
    }
}
