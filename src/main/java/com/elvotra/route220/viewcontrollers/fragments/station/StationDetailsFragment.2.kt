package com.elvotra.route220.viewcontrollers.fragments.station

/**
 * Argument keys for the station details screen; a writer and a reader of the same bundle must use
 * the same literal.
 */
private const val FROM_NAVIGATION = "navigation"
private const val DETAILS_OBJECT = "details"
private const val STATION_ID = "stationId"
