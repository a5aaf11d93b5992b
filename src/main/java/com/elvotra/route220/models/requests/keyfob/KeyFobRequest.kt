package com.elvotra.route220.models.requests.keyfob

/**
 * The code printed on a key fob.
 */
data class KeyFobRequest(
    val code: String
)
