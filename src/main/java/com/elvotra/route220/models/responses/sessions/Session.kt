/*
 * Holds one charging or parking session as parsed by Gson, where the JSON key "notifications"
 * fills sessionNotificationResponses. Every field is nullable, so callers need the helper checks
 * below, which treat null or negative readings as missing and supply a default currency. Only
 * odometer and soc are var, so they can be changed after parsing.
 */
package com.elvotra.route220.models.responses.sessions

import com.google.gson.annotations.SerializedName

data class Session(
    // charging
    val chargeTime  : Int?,
    val chargingEnd  : String?,
    val chargingStart  : String?,
    val co2  : String?,
    val connectorId  : Int?,
    val cost : String?,
    val energy  : Double?,
    val id  : Int?,
    val inactiveTime  : Int?,
    @SerializedName("notifications")
    val sessionNotificationResponses: List<SessionNotificationResponse>?,
    val power  : Double?,
    val sessionEnd  : String?,
    val sessionId  : String?,
    val sessionStart  : String?,
    val stationName  : String?,
    val status  : String?,
    val time  : Int?,
    var odometer: Double?,
    var soc: Double?,
    val metrics: List<List<Int>>?,

    // parking
    val penalityTimeStart  : String?,
    val penalityTime  : Int?,
    val totalParkingTime  : Int?,
    val chargingCost  : Double?,
    val energyCost  : Double?,
    val timeCost  : Double?,
    val flatCost  : Double?,
    val parkingCost  : Double?,
    val feePayMethod  : Double?,
    val payMethod  : String?,
    val typeGroup  : String?,
    val city: String?,
    val country: String?,
    val chargingOperator: String?,
    val currency: String?,
    val estimatePrice: String?,
    val evse: String?){

    /**
     * Null or any negative value counts as no reading, e.g. -1.0 gives false while 0.0 gives true.
     */
    fun hasSoc():Boolean {
        return soc?.let { it >= 0.0 } ?: false
    }
    /**
     * Same null-or-negative rule as hasSoc, applied to power.
     */
    fun hasInstantPower():Boolean {
        return power?.let { it >= 0.0 } ?: false
    }
    /**
     * Same null-or-negative rule, applied to energy.
     */
    fun hasTotalEnergy():Boolean {
        return energy?.let { it >= 0.0 } ?: false
    }
    /**
     * Unlike the numeric checks, only null is tested and there is no range test on the text.
     */
    fun hasEstPrice():Boolean {
        return estimatePrice != null
    }

    /**
     * Falls back to EUR when no currency was sent.
     */
    fun getCurrencyCode():String {
        return currency ?: "EUR"
    }

}
