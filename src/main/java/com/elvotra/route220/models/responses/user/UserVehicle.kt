/*
 * Describes one of the user's vehicles with all-nullable fields; notificationSoc is the only
 * mutable one.
 */
package com.elvotra.route220.models.responses.user

data class UserVehicle(
    val id: Int?,
    val name: String?,
    val brand:String?,
    val benomadUid: String?,
    val model: String?,
    val connected: Boolean?,
    val capacity: Double?,
    val year: String?,
    val type: String?,
    var notificationSoc: Int?,
    val realTimeLastData: RealTimeData?
){
    fun isConnected(): Boolean {
        // A missing connected value counts as not connected.
        return connected?: false
    }
}
