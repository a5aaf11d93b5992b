/*
 * Passes device-token register and unregister requests to the repository and returns its Retrofit
 * Call unchanged, so executing it and handling the response are left to the caller.
 */
package com.elvotra.route220.viewcontrollers.activities.user.token

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.repository.deviceToken.DeviceTokenRepositoryImpl
import retrofit2.Call

class DeviceTokenViewModel(private val deviceTokenRepositoryImpl: DeviceTokenRepositoryImpl) {

    fun registerDevice(payloadRequest: PayloadRequest): Call<Any> {
        return deviceTokenRepositoryImpl.sendDeviceToken(payloadRequest)
    }

    fun unregisterDevice(payloadRequest: PayloadRequest): Call<Any> {
        return deviceTokenRepositoryImpl.unregisterDeviceToken(payloadRequest)
    }
}
