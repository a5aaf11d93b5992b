/*
 * Holds two private argument-key constants that nothing in this file uses.
 */
package com.elvotra.route220.viewcontrollers.fragments.settings

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
