package com.elvotra.route220.util

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.elvotra.route220.R

/**
 * Tells [onResult] whether the selected user may pay: logged in, with a complete profile. When not,
 * a dialog says why (not logged in, or which part of the profile is missing) and [onResult] gets
 * false.
 */
fun chekProfileWithReason(context: Context, onResult: (Boolean) -> Unit) {
    val user = getSelectedUser(context)
    val reason = when {
        user == null -> R.string.alert_user_not_login_desc
        // A valid profile wins over any error code the user still carries.
        user.isValidProfile -> null
        // Codes 4 and 5 get their own messages; any other code gets the personal-data one.
        user.errorProfileCode == 4 -> R.string.onboarding_kyc_address_desc
        user.errorProfileCode == 5 -> R.string.onboarding_kyc_number_desc
        else -> R.string.onboarding_kyc_personal_data_desc
    }
    if (reason == null) return onResult(true)
    MaterialDialog(context)
        .title(if (user == null) R.string.alert_user_not_login_tit else R.string.profile_details)
        .message(reason)
        .positiveButton(R.string.ok)
        .show()
    // The dialog is not waited for: onResult(false) runs as soon as it is shown, not when it is
    // closed.
    onResult(false)
}

@JvmName("chekProfileWithReasonOf")
fun Context.chekProfileWithReason(onResult: (Boolean) -> Unit) = chekProfileWithReason(this, onResult)
