/*
 * Carries one boolean status flag and nothing else as a request model.
 */
package com.elvotra.route220.models.requests.user

data class ReChargeRequest(
    val status: Boolean
)
