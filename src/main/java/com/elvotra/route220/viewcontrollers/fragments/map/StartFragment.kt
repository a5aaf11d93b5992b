package com.elvotra.route220.viewcontrollers.fragments.map

/**
 * Argument bundle keys; each must match the key used when the bundle is read back.
 */
private const val ARG_PARAM1 = "station_details"
private const val ARG_PARAM2 = "cpId"
