/*
 * Delegates every profile operation to UserProfileDataSource and adds no caching or
 * transformation, so results come back in whatever form the data source supplies.
 */
package com.elvotra.route220.repository.profile

import androidx.lifecycle.LiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.network.profile.UserProfileDataSource
import retrofit2.Call

class UserProfileRepositoryImpl(private val userProfileDataSource: UserProfileDataSource) :
    UserProfileRepository {

    /**
     * The token travels as a separate argument beside the request body and is handed to the data
     * source unchanged.
     */
    override fun getUserDetails(token: String, userRequest: UserRequest): LiveData<UserResponse> {
        return userProfileDataSource.getUserProfileDetails(token, userRequest)
    }

    /**
     * Recharge and billing toggle both return Call<Any>, so the response body is untyped and
     * callers inspect it themselves.
     */
    override fun reChargeUser(payloadRequest: PayloadRequest): Call<Any> {
        return userProfileDataSource.reChargeUser(payloadRequest)
    }

    override fun toggleBilling(payloadRequest: PayloadRequest): Call<Any> {
        return userProfileDataSource.toggleBilling(payloadRequest)
    }

}
