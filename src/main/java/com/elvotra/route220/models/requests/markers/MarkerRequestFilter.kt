/*
 * Holds the marker search filter sent with a request: flags typed as nullable strings, lists of
 * category, payable, connector and exclusion values, and connector criteria.
 */
package com.elvotra.route220.models.requests.markers

import com.google.gson.annotations.SerializedName

/**
 * Each serialized name matches its property name, so the JSON keys stay fixed even if a property
 * is renamed; payable, connectorType, exclude and excludePoi cannot be null and need at least an
 * empty list, while every other property may be null.
 */
data class MarkerRequestFilter(

    @SerializedName("green")
    val green: String?,

    @SerializedName("ionity")
    val ionity: String?,

    @SerializedName("fastned")
    val fastned: String?,

    @SerializedName("f2x")
    val f2x: String?,

    @SerializedName("isPnc")
    val isPnc: String?,

    @SerializedName("isFavorite")
    val isFavorite: String?,

    @SerializedName("isBike")
    val isBike: String?,

    @SerializedName("showPois")
    val showPois: String?,

    @SerializedName("category")
    val category: List<Int>?,

    @SerializedName("payable")
    val payable: List<String>,

    @SerializedName("connectorType")
    val connectorType: List<String>,

    @SerializedName("exclude")
    val exclude: List<Int>,

    @SerializedName("excludePoi")
    val excludePoi: List<Int>,

    @SerializedName("minConnectorSpeed")
    val minConnectorSpeed: Double?,

    @SerializedName("excludeFaults")
    val excludeFaults: String?,

    @SerializedName("selectedProviderType")
    val selectedProviderType:String?,

    @SerializedName("numberOfConnectors")
    val numberOfConnectors : Int?,

    @SerializedName("areStationsCompany")
    val areStationsCompany : String?,
)
