package com.elvotra.route220.util

/**
 * The customer themes a user can carry in User.customizationType.
 */
enum class CustomizationType(val value: String) {
    /**
     * Each value equals its constant's name, so value and name give the same string.
     */
    MOBILIZE("MOBILIZE"),
    LEASEPLAN("LEASEPLAN"),
    PARKINGPLUS("PARKINGPLUS");
}
