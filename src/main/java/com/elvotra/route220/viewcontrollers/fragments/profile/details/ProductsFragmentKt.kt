/*
 * Declares two file-private string keys for bundle arguments.
 */
@file:JvmName("ProductsFragmentKt")

package com.elvotra.route220.viewcontrollers.fragments.profile.details

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
