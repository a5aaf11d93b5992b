/*
 * Mutable holder of registration fields with non-null defaults: strings start empty, flags false
 * and login type EMAIL. Only code is nullable, and it starts as null.
 */
package com.elvotra.route220.models.responses.user

import com.elvotra.route220.util.LoginType

class RegisterData {
    var email: String = ""
    var password: String = ""
    var countryCode: String = ""
    var loginType: LoginType = LoginType.EMAIL
    var name: String = ""
    var surname: String = ""
    var birth: String = ""
    var street: String = ""
    var streetNumber: String = ""
    var postalCode: String = ""
    var city: String = ""
    var phonePrefix: String = ""
    var phone: String = ""
    var autoRechargeEnabled: Boolean = false
    var pin: String = ""
    /**
     * The three terms flags default to false, so any acceptance has to be set explicitly.
     */
    var generalTerms: Boolean = false
    var privacyTerms: Boolean = false
    var newsletterTerms: Boolean = false
    var code: String? = null
}
