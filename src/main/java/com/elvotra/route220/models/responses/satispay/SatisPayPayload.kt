/*
 * Carries the url from a SatisPay response; the url may be null.
 */
package com.elvotra.route220.models.responses.satispay

data class SatisPayPayload(val url: String?)
