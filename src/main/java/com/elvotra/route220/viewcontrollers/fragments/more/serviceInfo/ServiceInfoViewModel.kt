/*
 * Wraps the repository call for one fixed request in a property built by lazyDeferred, which the
 * fragment awaits to get the LiveData it observes.
 */
package com.elvotra.route220.viewcontrollers.fragments.more.serviceInfo

import androidx.lifecycle.ViewModel

import com.asda.bih.internal.lazyDeferred
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepository

class ServiceInfoViewModel (private val serviceInfoRepository: ServiceInfoRepository, private val request: ServiceInfoRequest) : ViewModel(){
    val response by lazyDeferred {
        serviceInfoRepository.getServiceInfo(request)
    }
}
