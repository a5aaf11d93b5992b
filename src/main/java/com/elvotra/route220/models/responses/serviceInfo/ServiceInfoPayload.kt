/*
 * Holds the list of service notices found under the JSON key items.
 */
package com.elvotra.route220.models.responses.serviceInfo

import com.google.gson.annotations.SerializedName

data class ServiceInfoPayload(
    @SerializedName("items")
    val items: List<ServiceInfo>
)
