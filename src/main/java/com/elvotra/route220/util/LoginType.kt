/*
 * Pairs each supported login method with its lowercase string value.
 */
package com.elvotra.route220.util

enum class LoginType(val value: String) {
    EMAIL("email"),
    GOOGLE("google"),
}
