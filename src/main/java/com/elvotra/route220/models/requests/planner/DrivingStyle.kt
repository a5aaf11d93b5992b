/*
 * Holds the driving mode for a route request, defaulting to NORMAL; the nested enum's invoke maps
 * raw strings back to modes.
 */
package com.elvotra.route220.models.requests.planner

class DrivingStyle {
    var mode: TypeOfDrivingStyle = TypeOfDrivingStyle.NORMAL

    enum class TypeOfDrivingStyle(val rawValue: String) {
        SPORT("SPORT"),
        NORMAL("NORMAL"),
        ECO("ECO"),
        ;

        companion object {
            /**
             * Looks up by exact, case-sensitive match on rawValue, so "sport" or an unknown string
             * returns null instead of throwing as valueOf would.
             */
            operator fun invoke(rawValue: String): TypeOfDrivingStyle? =
                TypeOfDrivingStyle.values().firstOrNull { it.rawValue == rawValue }
        }
    }
}
