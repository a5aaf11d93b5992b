/*
 * Bundles apiMethod and language strings with an optional Payload that defaults to null.
 */
package com.elvotra.route220.models.requests.user

data class UserRequest(
    val apiMethod: String,
    val language: String,
    val payload: Payload? = null
)
