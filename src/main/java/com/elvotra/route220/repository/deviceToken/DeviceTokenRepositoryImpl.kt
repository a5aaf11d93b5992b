/*
 * Forwards each device-token request straight to ApiService and returns its Retrofit Call
 * untouched, so the caller decides whether to execute or enqueue it.
 */
package com.elvotra.route220.repository.deviceToken

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.network.ApiService
import retrofit2.Call

class DeviceTokenRepositoryImpl(private val apiService: ApiService) : DeviceTokenRepository {
    override fun sendDeviceToken(tokenPayloadRequest: PayloadRequest): Call<Any> {
        return apiService.sendDeviceToken(tokenPayloadRequest)
    }

    /**
     * Unregistering maps onto ApiService.removeDeviceToken; the method names differ, but the
     * payload passes through unchanged.
     */
    override fun unregisterDeviceToken(tokenPayloadRequest: PayloadRequest): Call<Any> {
        return apiService.removeDeviceToken(tokenPayloadRequest)
    }


}
