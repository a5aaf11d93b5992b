/*
 * Holds a url string with a boolean show flag, read through AdvResponse.
 */
package com.elvotra.route220.models.responses.adv

data class Adv constructor(
    val url: String,
    val show: Boolean
)
