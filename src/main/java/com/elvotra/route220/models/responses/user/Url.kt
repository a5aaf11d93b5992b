/*
 * Holds one nullable url string, the payload that UrlResponse carries.
 */
package com.elvotra.route220.models.responses.user

data class Url(
    val url: String?
)
