package com.elvotra.route220.models.requests.user

/**
 * The Auth-Key of a logged-in user.
 */
data class AuthToken(
    val token: String
)
