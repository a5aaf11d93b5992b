/*
 * Declares a file-private constant holding the "methods" string.
 */
package com.elvotra.route220.viewcontrollers.fragments.profile.subscriptions

private const val PAYMENT_METHODS = "methods"
