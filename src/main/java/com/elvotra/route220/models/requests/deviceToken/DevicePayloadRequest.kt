package com.elvotra.route220.models.requests.deviceToken

/**
 * Every field is nullable, so Gson drops null values from the payload unless the Gson instance is
 * built with serializeNulls.
 */
data class DevicePayloadRequest (
    val appVersion : String?,

    // Note: E.g.: Google Pixel 5
    val device: String?,
    val deviceToken : String?,
    val UUID: String?,

    // Note: E.g.: android OS (could be also Tizen, HarmonyOS, ...)
    val os: String?,

    // Note :e.g.: "35"
    val osVersion :String?,
)
