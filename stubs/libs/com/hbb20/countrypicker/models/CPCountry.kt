/*
 * Stand-in for the android-country-picker library (com.hbb20, not served in this API): the countries are
 * the JDK's ISO regions with their names, and their phone codes come from libphonenumber.
 */
package com.hbb20.countrypicker.models

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

data class CPCountry(val alpha2: String, val name: String, val phoneCode: Int) {
    companion object {
        /** Every region with a phone code, sorted by name. */
        val all: List<CPCountry> by lazy {
            val phones = PhoneNumberUtil.getInstance()
            phones.supportedRegions.map { CPCountry(it, Locale("", it).getDisplayCountry(Locale.ENGLISH), phones.getCountryCodeForRegion(it)) }
                .sortedBy { it.name }
        }
    }
}
