package com.elvotra.route220.models.requests.sessions

import com.google.gson.annotations.SerializedName

/**
 * Тело запроса для начала зарядки
 */
data class PayloadStartSession(
    val connectorId: Int?,
    @SerializedName("selectedPaymentMethod")
    val selectedPaymentMethod: SelectedPaymentMethod?
)
