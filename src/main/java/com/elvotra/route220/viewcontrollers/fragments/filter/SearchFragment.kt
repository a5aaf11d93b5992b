/*
 * Declares two file-private argument key constants for this package.
 */
package com.elvotra.route220.viewcontrollers.fragments.filter

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
