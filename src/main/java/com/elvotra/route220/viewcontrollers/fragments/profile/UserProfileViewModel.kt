/*
 * Thin view model that passes calls to UserProfileRepository and keeps the UserRequest given at
 * construction, so getUserDetails needs only a token. It holds no state of its own: the LiveData
 * and Retrofit Call objects come straight from the repository, and callers must enqueue or execute
 * those calls themselves.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.repository.profile.UserProfileRepository
import retrofit2.Call

class UserProfileViewModel(private val userRequest: UserRequest, private val userProfileRepository: UserProfileRepository) : ViewModel() {

    /**
     * Get user details
     */
    fun getUserDetails(token: String): LiveData<UserResponse> {
        return userProfileRepository.getUserDetails(token, userRequest)
    }

    /**
     * Re charge for the user
     */
    fun reChargeUser(payloadRequest: PayloadRequest): Call<Any> {
        return userProfileRepository.reChargeUser(payloadRequest)
    }

    /**
     * Menu billing toggle API call
     */
    fun toggleBilling(payloadRequest: PayloadRequest): Call<Any> {
        return userProfileRepository.reChargeUser(payloadRequest)
    }

}
