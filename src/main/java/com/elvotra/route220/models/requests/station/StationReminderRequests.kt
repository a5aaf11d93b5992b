/*
 * Wraps a single station id; the model holds nothing besides it.
 */
package com.elvotra.route220.models.requests.station

data class StationReminderRequests(
    val id: Int
)
