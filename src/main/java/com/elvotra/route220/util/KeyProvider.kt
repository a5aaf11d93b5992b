package com.elvotra.route220.util

/**
 * The same App-Token as [key], for the callers that ask for it as a function.
 */
fun getKey(): String = key
