/*
 * Exposes service info as LiveData, with a suspending fetch that takes a request and also returns
 * a LiveData of the response.
 */
package com.elvotra.route220.network.serviceInfoService

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfoResponse

interface ServiceInfoDataSource {

    val userInfoResponse: LiveData<ServiceInfoResponse>

    suspend fun getServiceInfo(request: ServiceInfoRequest): LiveData<ServiceInfoResponse>

}
