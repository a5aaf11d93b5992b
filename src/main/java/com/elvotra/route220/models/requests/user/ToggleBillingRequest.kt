/*
 * Holds a single boolean status, matching ReChargeRequest field for field.
 */
package com.elvotra.route220.models.requests.user

data class ToggleBillingRequest(val status: Boolean)
