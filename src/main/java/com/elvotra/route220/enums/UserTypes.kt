/*
 * Lists three user types whose type string matches the constant name.
 */
package com.elvotra.route220.enums

enum class UserTypes(val type: String) {
    Corporate("Corporate"),
    Business("Business"),
    Private("Private");
}
