/*
 * Holds a message title, a description and a flag that says whether to show it.
 */
package com.elvotra.route220.models.responses.message

data class Message(
        val title: String,
        val description: String,
        val show: Boolean
)
