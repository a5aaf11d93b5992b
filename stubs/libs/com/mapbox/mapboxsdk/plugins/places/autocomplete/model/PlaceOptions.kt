/*
 * Stand-in for the Mapbox places plugin (its AndroidX version is not served): the search screen's options,
 * carried in an intent as the plugin does.
 */
package com.mapbox.mapboxsdk.plugins.places.autocomplete.model

import android.os.Parcel
import android.os.Parcelable
import com.mapbox.api.geocoding.v5.models.CarmenFeature

class PlaceOptions private constructor(
    val viewMode: Int,
    val toolbarColor: Int?,
    val statusbarColor: Int?,
    val backgroundColor: Int?,
    val limit: Int?,
    val geocodingTypes: String?,
    val injectedFeatures: List<CarmenFeature>,
) : Parcelable {
    /**
     * Only these options are kept; the plugin's builder also takes others, such as country,
     * proximity and language.
     */
    class Builder internal constructor() {
        private var toolbarColor: Int? = null
        private var statusbarColor: Int? = null
        private var backgroundColor: Int? = null
        private var limit: Int? = null
        private var geocodingTypes: String? = null
        private val injected = mutableListOf<CarmenFeature>()

        fun toolbarColor(color: Int) = apply { toolbarColor = color }
        fun statusbarColor(color: Int) = apply { statusbarColor = color }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun limit(limit: Int) = apply { this.limit = limit }
        fun geocodingTypes(vararg types: String) = apply { geocodingTypes = types.joinToString(",") }
        fun addInjectedFeature(feature: CarmenFeature) = apply { injected += feature }
        fun build(viewMode: Int) = PlaceOptions(viewMode, toolbarColor, statusbarColor, backgroundColor, limit, geocodingTypes, injected.toList())
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(viewMode)
        listOf(toolbarColor, statusbarColor, backgroundColor, limit).forEach { dest.writeValue(it) }
        dest.writeString(geocodingTypes)
        dest.writeStringList(injectedFeatures.map { it.toJson() })
    }

    companion object {
        const val MODE_FULLSCREEN = 1
        const val MODE_CARDS = 2

        @JvmStatic
        fun builder() = Builder()

        @JvmField
        val CREATOR = object : Parcelable.Creator<PlaceOptions> {
            override fun createFromParcel(source: Parcel): PlaceOptions {
                val mode = source.readInt()
                val ints = List(4) { source.readValue(Int::class.java.classLoader) as Int? }
                val types = source.readString()
                val features = mutableListOf<String>().also { source.readStringList(it) }.map { CarmenFeature.fromJson(it) }
                return PlaceOptions(mode, ints[0], ints[1], ints[2], ints[3], types, features)
            }

            override fun newArray(size: Int) = arrayOfNulls<PlaceOptions>(size)
        }
    }
}
