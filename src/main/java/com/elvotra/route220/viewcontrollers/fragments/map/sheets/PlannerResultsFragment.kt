package com.elvotra.route220.viewcontrollers.fragments.map.sheets

/**
 * Argument key under which the planner data is stored.
 */
private const val PLANNER = "planner"
