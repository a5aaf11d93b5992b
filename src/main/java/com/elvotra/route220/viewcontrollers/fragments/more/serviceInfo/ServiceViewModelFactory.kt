/*
 * Supplies ViewModelProvider with a ServiceInfoViewModel built from the stored repository and
 * request. The provider calls create only when it holds no model for the fragment yet, and
 * modelClass is not consulted.
 */
package com.elvotra.route220.viewcontrollers.fragments.more.serviceInfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepository

class ServiceViewModelFactory(private val repository: ServiceInfoRepository, private val request: ServiceInfoRequest) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ServiceInfoViewModel(repository, request) as T
    }
}
