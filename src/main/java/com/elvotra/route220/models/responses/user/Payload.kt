package com.elvotra.route220.models.responses.user

import com.elvotra.route220.enums.UserTypes

data class Payload(
    val address: Address?,
    val credit: Int,
    val wallet: String?,
    val email: String,
    val firstName: String?,
    val id: Int,
    val isValidProfile: Boolean,
    val language: String?,
    val lastName: String?,
    val password: String,
    val paymentMethods: List<PaymentMethod>?,
    var autoRechargeEnabled: Int?,
    val rfids: List<String>?,
    val token: String,
    val userType: String,
    var isSelectedUser: Boolean = false,
    var userAuthEncoded: String?,
    var eomPaymentEnabled: Boolean?,
    var userPassword: String
) {

    override fun equals(other: Any?): Boolean {
        val oid = other as? Payload ?: return false
        return this.email.trim() == oid.email.trim()
    }
    fun isCorporateOrEomPay(): Boolean {
        // A null eomPaymentEnabled counts as false because of the == true comparison.
        return userType == UserTypes.Corporate.type || eomPaymentEnabled == true
    }

    /**
     * The result comes from the wallet string, not the credit field.
     */
    fun getUserCredit(): Double {
        // A non-numeric wallet string throws NumberFormatException here; a null or blank
        // wallet yields 0.0.
        return wallet?.trim()?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.00
    }
}
