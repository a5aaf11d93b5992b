/*
 * Declares the profile network contract: two reads that return a LiveData of the user response,
 * and two payload operations returned as Retrofit Calls for the caller to run.
 */
package com.elvotra.route220.network.profile

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.UserResponse
import retrofit2.Call

interface UserProfileDataSource {

    /**
     * The no-argument form takes no request input.
     */
    fun getUserProfileDetails(): LiveData<UserResponse>

    fun getUserProfileDetails(token: String, userRequest: UserRequest): LiveData<UserResponse>

    fun reChargeUser(payloadRequest: PayloadRequest): Call<Any>

    fun toggleBilling(payloadRequest: PayloadRequest): Call<Any>
}
