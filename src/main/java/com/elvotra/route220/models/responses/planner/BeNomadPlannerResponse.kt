/*
 * Holds a planner response in which every field can be null and defaults to null, so any part left
 * out stays null.
 */
package com.elvotra.route220.models.responses.planner

import java.util.Date

/**
 * Only name and date are var and can be changed after construction; the other fields are val.
 */
data class BeNomadPlannerResponse(
    var name: String? = null,
    var date: Date? = null,
    val logTag:      String? = null,
    val journey:     Journey? = null,
    val inputInfo:   InputInfo? = null,
    val boundingBox: BoundingBox? = null,
    val route:       Route? = null)
