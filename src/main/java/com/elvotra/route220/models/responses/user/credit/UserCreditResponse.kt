/*
 * Wraps this package's credit Payload as the response's only field.
 */
package com.elvotra.route220.models.responses.user.credit

data class UserCreditResponse(
    val payload: Payload
)
