/*
 * Forwards device-token register and unregister payloads to the repository and hands its Retrofit
 * Call back to the caller unchanged.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.token

import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.repository.deviceToken.DeviceTokenRepositoryImpl
import retrofit2.Call

class DeviceTokenViewModel (private val deviceTokenRepositoryImpl: DeviceTokenRepositoryImpl) {

    fun registerDevice(payloadRequest: PayloadRequest):Call<Any>{

        return deviceTokenRepositoryImpl.sendDeviceToken(payloadRequest)

    }
    /**
     * Takes the same payload type as registration; only the repository method differs.
     */
    fun unregisterDevice(payloadRequest: PayloadRequest):Call<Any>{

        return deviceTokenRepositoryImpl.unregisterDeviceToken(payloadRequest)

    }

}
