/*
 * Declares a suspending lookup that turns a ServiceInfoRequest into LiveData holding the service
 * info response.
 */
package com.elvotra.route220.repository.serviceInfo

import androidx.lifecycle.LiveData

import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfoResponse

interface ServiceInfoRepository {

    /**
     * Because this is a suspend function, callers must invoke it from a coroutine.
     */
    suspend fun getServiceInfo(request: ServiceInfoRequest) : LiveData<ServiceInfoResponse>
}
