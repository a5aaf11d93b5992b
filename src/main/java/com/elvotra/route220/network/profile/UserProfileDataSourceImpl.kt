/*
 * Fetches the user profile through ApiService into one MutableLiveData, which both
 * getUserProfileDetails overloads return, so every caller observes the same holder. The token
 * overload enqueues an asynchronous request and returns at once, so the result arrives later
 * through postValue and is not in the returned holder when the call returns. Recharge and billing
 * toggle pass their payloads straight to ApiService and return the Call without executing it.
 */
package com.elvotra.route220.network.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.network.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserProfileDataSourceImpl (private val apiService: ApiService): UserProfileDataSource {

    /**
     * Lives as long as this object. Each fetch overwrites its value, and the no-argument overload
     * only reads it without sending a request.
     */
    private val _userDetails = MutableLiveData<UserResponse>()
    override fun getUserProfileDetails(): LiveData<UserResponse> {
        return _userDetails
    }

    override fun getUserProfileDetails(token: String, userRequest: UserRequest): LiveData<UserResponse> {
        try {
            apiService.getUserDetailsAsync(token, userRequest).enqueue(object :
                Callback<UserResponse> {
                // Failures post null, so observers are notified and must handle the missing value.
                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    t.printStackTrace()
                    _userDetails.postValue(null)
                }

                override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>,
                ) {
                    // A non-successful HTTP response posts nothing, so observers keep the previous
                    // value. A successful one can still post null, because body() is nullable.
                    if (response.isSuccessful) {
                        _userDetails.postValue(response.body())
                    }
                }

            })
        } catch (e: Exception) {
            // Only exceptions thrown while building or enqueuing the call land here. Network
            // failures go through onFailure instead.
            e.printStackTrace()
        }
        return _userDetails
    }

    override fun reChargeUser(payloadRequest: PayloadRequest): Call<Any> =
       apiService.rechargeUser(payloadRequest)

    override fun toggleBilling(payloadRequest: PayloadRequest): Call<Any> =
          apiService.toggleBilling(payloadRequest)


}
