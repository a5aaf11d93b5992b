/*
 * Supplies ViewModelProvider with a way to build ServiceInfoViewModel from a repository and
 * request it cannot construct itself.
 */
package com.elvotra.route220.viewcontrollers.fragments.serviceInfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepository

class ServiceViewModelFactory(
    private val repository: ServiceInfoRepository,
    private val request: ServiceInfoRequest
) : ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // modelClass is not consulted; the cast to T matches only when ServiceInfoViewModel is the
        // class requested, as in the fragment.
        return ServiceInfoViewModel(repository, request) as T
    }
}
