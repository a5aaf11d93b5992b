/*
 * Declares user profile access: details come back as LiveData to observe, while recharge and
 * billing toggling return Retrofit Calls that the caller must run.
 */
package com.elvotra.route220.repository.profile

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.UserResponse
import retrofit2.Call

interface UserProfileRepository {
    fun getUserDetails(token: String, userRequest: UserRequest): LiveData<UserResponse>

    fun reChargeUser(payloadRequest: PayloadRequest): Call<Any>

    fun toggleBilling(payloadRequest: PayloadRequest): Call<Any>
}
