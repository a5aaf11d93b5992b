/*
 * Holds a user address whose parts may each be null and formats it for display, either on three
 * lines or on one line.
 */
package com.elvotra.route220.models.responses.user

data class Address (
        val city: String?,
        val country: String?,
        val district: String?,
        val postalCode: String?,
        val street: String?,
        val streetNumber: String?
){
    /**
     * Null parts become empty text but the separators stay, so a street "Main" with no number
     * gives "Main, ".
     */
    val addressString: String get() {
        val streetFunc = "${street ?: ""}, ${streetNumber ?: ""}"
        return "$streetFunc\n${postalCode ?: ""} ${city ?: ""}\n${country ?: ""}"
    }

    val addressStringSingleLine: String get() {
        val streetFunc = "${street ?: ""}, ${streetNumber ?: ""}"
        return "$streetFunc - ${postalCode ?: ""} ${city ?: ""}, ${country ?: ""}."
    }
}
