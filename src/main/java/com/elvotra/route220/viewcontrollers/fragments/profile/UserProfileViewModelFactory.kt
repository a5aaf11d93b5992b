/*
 * Lets ViewModelProvider build UserProfileViewModel with the injected request and repository as
 * constructor arguments.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.repository.profile.UserProfileRepository

class UserProfileViewModelFactory(private val userRequest: UserRequest, private val userProfileRepository: UserProfileRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast holds when modelClass is UserProfileViewModel, as in
        // ProfilesFragment.initViewModel.
        return UserProfileViewModel(userRequest, userProfileRepository) as T
    }
}
