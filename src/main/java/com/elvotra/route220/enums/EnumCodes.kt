/*
 * Enumerates five entries, each carrying a human-readable label in its code property.
 */
package com.elvotra.route220.enums

enum class EnumCodes(val code: String) {
    SERVICE_INFO("Service Info"),
    SETTINGS("Settings"),
    TUTORIAL("Tutorial"),
    TERMS("Terms of Use"),
    CREDITS("Credits");
}
