/*
 * Holds the service-info fetch for one fixed request inside a ViewModel, so a recreated fragment
 * awaits the same deferred result rather than fetching again.
 */
package com.elvotra.route220.viewcontrollers.fragments.serviceInfo

import com.asda.bih.internal.lazyDeferred
import androidx.lifecycle.ViewModel
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepository

class ServiceInfoViewModel(
    private val serviceInfoRepository: ServiceInfoRepository,
    private val request: ServiceInfoRequest
) :
    ViewModel() {

    // Fetched once, on first access of the deferred value
    val response by lazyDeferred {

        serviceInfoRepository.getServiceInfo(request)

    }

}
