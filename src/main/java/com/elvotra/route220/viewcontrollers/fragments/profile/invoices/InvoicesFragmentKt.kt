/*
 * Declares the bundle keys that InvoicesFragment uses for its arguments.
 */
@file:JvmName("InvoicesFragmentKt")

package com.elvotra.route220.viewcontrollers.fragments.profile.invoices

internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"
