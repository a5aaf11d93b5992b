/*
 * Holds a user profile with derived checks for account type and feature visibility. Type checks
 * compare userType with UserTypes type strings. Nullable flags count as off unless explicitly
 * true, except skipPreauth and showRoutePlanner, which only an explicit false turns off. Credit
 * and currency are derived from the wallet string and the address country.
 */
package com.elvotra.route220.models.responses.user

import com.elvotra.route220.enums.UserTypes
import java.text.NumberFormat
import java.util.Locale

data class User(
    val address: Address?,
    val credit: Double?,
    var wallet: String?,
    val email: String,
    val birth: String?,
    val isKyc: Boolean?,
    val errorProfileCode: Int?,
    val phone: String?,
    val phonePrefix: String?,
    val firstName: String?,
    val id: Int,
    val isValidProfile: Boolean,
    val language: String?,
    val lastName: String?,
    val paymentMethods: List<PaymentMethod>?,
    var autoRechargeEnabled: Int?,
    val rfids: List<String>?,
    val token: String,
    val userType: String,
    val company: String?,
    var isSelectedUser: Boolean = false,
    var userAuthEncoded: String?,
    var eomPaymentEnabled: Boolean?,
    var userPassword: String,
    var customizationType: String?,
    var mailIsValid: Boolean?,
    var wantsBilling: Boolean?,
    var showRoutePlanner: Boolean?,
    var skipPreauth: Boolean?,
    var walletAuthAmountAC: Double?,
    var walletAuthAmountDC: Double?,
    var walletAmenities: Double?,
    var walletBudget: Double?,
    var userAppCustomization: UserAppCustomization?,
    var contactEmail: String?,
    var functionalTerms: Boolean?,
    var showCompanyPill: Boolean?,
    var chargeLimits: ChargeLimits?,
    var hasPnc: Boolean?,
    var pncLabel: String?,
    var pncValidityFrom: String?,
    var pncValidityTo: String?,
    var betaFeatures: Boolean?,
    var showCarData: Boolean?,
    var vehicles: List<UserVehicle>?
) {
    // Two users are the same when their trimmed emails match
    override fun equals(other: Any?): Boolean {
        // A null argument returns false through the elvis branch.
        val userAuthenticated = other as User? ?: return false
        return (userAuthenticated.email.trim() == email.trim())
    }

    /**
     * True for corporate users, and also for any other type whose eomPaymentEnabled is true.
     */
    val isCorporateOrEomPay: Boolean
        get() = (userType == UserTypes.Corporate.type || eomPaymentEnabled == true)

    val isPrivate: Boolean
        get() = (userType == UserTypes.Private.type)

    val isBusiness: Boolean
        get() = (userType == UserTypes.Business.type)

    val isCorporate: Boolean
        get() = (userType == UserTypes.Corporate.type)

    val userCredit: Double
        get() {
            // Copying the mutable property into a local lets the null check smart-cast it.
            val wallet = this.wallet
            if (wallet != null && wallet.isNotEmpty()) {
                // Reads credit from the wallet string, not the credit field; for example, " 12.5 "
                // gives 12.5, while null or "" gives 0.0.
                return wallet.trim().toDouble()
            }
            return 0.0
        }

    fun hasValidMail(): Boolean = mailIsValid ?: false

    fun showAdvancedFunction(): Boolean {
        // An explicit false vetoes everything; null or true falls through to the type and payment
        // checks.
        if (this.showRoutePlanner == false) return false
        if (this.isCorporate) return true
        // Non-corporate users need at least one payment method, and a null list counts as zero.
        return ((this.paymentMethods?.size ?: 0) > 0)
    }

    /**
     * Null counts as true here.
     */
    fun skipPreAuth(): Boolean = skipPreauth != false

    val currencyCode: String
        get() {
            // A locale built from only a country yields that country's currency, for example "GB"
            // gives "GBP"; with no address or country, "IT" is used.
            val countryCode = address?.country ?: "IT"
            return NumberFormat.getCurrencyInstance(Locale("", countryCode)).currency?.currencyCode ?: "EUR"
        }

    fun showPillCompany(): Boolean = showCompanyPill == true

    fun hasLimits(): Boolean = chargeLimits != null

    val isCorporateWithPayment : Boolean
        get() = (this.isCorporate && this.eomPaymentEnabled == true)

    fun showBetaFeatures(): Boolean = betaFeatures == true

    fun showCarDataFeatures(): Boolean = showCarData == true
}
