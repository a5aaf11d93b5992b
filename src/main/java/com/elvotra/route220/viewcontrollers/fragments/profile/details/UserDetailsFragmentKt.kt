/*
 * Declares a file-private user argument key and a public request code.
 */
@file:JvmName("UserDetailsFragmentKt")

package com.elvotra.route220.viewcontrollers.fragments.profile.details

private const val USER_PARAM = "user_param"
const val REQUEST_CODE = 2345
