/*
 * Wraps a SatisPayPayload; the payload is non-null, though its url may be null.
 */
package com.elvotra.route220.models.responses.satispay

data class SatisPayResponse(val payload: SatisPayPayload)
