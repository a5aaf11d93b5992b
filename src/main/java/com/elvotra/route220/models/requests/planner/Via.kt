package com.elvotra.route220.models.requests.planner

/**
 * A point the route passes through on its way.
 */
class Via {
    /**
     * Both default to 0.0, so a Via left unset points at 0,0.
     */
    var lat: Double = 0.0
    var lon: Double = 0.0
}
