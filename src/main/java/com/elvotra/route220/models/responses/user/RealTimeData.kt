/*
 * Holds the latest vehicle telemetry and tells whether it is charging and whether its timestamp is
 * recent. chargingAndUpdated parses date into dateValue as a side effect, then checks it against a
 * five-minute window through intervalSince.
 */
package com.elvotra.route220.models.responses.user

import com.elvotra.route220.util.createDate
import com.elvotra.route220.util.parseRFCDate
import java.util.Date

data class RealTimeData(
        var batterySOC: Double?,
        var batterySOH: Double?,
        var lat: Double?,
        var lon: Double?,
        var odometer: Int?,
        var range: Int?,
        var speed: Double?,
        var isCharging: Boolean?,
        var temperature: Double?,
        var date: String?,
        var dateValue: Date?
) {
    fun charging(): Boolean = (isCharging ?: false)

    val updatedDateTimeString: String get() {
        return date?.parseRFCDate() ?: "Never"
    }

    fun chargingAndUpdated(): Boolean {
        if(isCharging != null && date != null && createDate(date!!).also { dateValue = it } != null){
            val updated = !(intervalSince(dateValue!!, 5))
            return updated
        }
        return false
    }

    fun intervalSince(previous: Date, isMoreThanMinutes: Int): Boolean {
        // For a five-minute window, a reading stamped 10:00 gives a target of 10:05, so any
        // current time after that counts as stale.
        val target = Date(previous.time +  (isMoreThanMinutes * 60*1000))
        return Date().after(target)
    }

}
