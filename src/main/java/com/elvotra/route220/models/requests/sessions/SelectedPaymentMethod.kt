package com.elvotra.route220.models.requests.sessions

/**
 * Тело запроса для начала зарядки
 */
data class SelectedPaymentMethod(
    val paymentProvider: String = "BRAINTREE",
    val token: String?
)
