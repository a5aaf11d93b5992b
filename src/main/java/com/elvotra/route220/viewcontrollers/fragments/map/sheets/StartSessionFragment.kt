package com.elvotra.route220.viewcontrollers.fragments.map.sheets

/**
 * Bundle key for the station details argument.
 */
private const val ARG_PARAM1 = "station_details"
/**
 * Bundle key for the charge point id argument.
 */
private const val ARG_PARAM2 = "cpId"
