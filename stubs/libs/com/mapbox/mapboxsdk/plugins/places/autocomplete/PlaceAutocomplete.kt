/*
 * Stand-in for the Mapbox places plugin (its AndroidX version is not served): the chosen place travels back
 * in the result intent as JSON; the places chosen before are the search's recent history.
 */
package com.mapbox.mapboxsdk.plugins.places.autocomplete

import android.content.Context
import android.content.Intent
import com.mapbox.api.geocoding.v5.models.CarmenFeature

object PlaceAutocomplete {
    const val EXTRA_CARMEN_FEATURE = "com.mapbox.mapboxsdk.plugins.places.carmenfeat"
    private const val HISTORY = "com.mapbox.mapboxsdk.plugins.places.history"

    @JvmStatic
    fun getPlace(data: Intent?): CarmenFeature = CarmenFeature.fromJson(data!!.getStringExtra(EXTRA_CARMEN_FEATURE)!!)

    /** The places chosen before, newest first. */
    @JvmStatic
    fun recentHistory(context: Context): List<CarmenFeature> =
        context.getSharedPreferences(HISTORY, Context.MODE_PRIVATE).getString("places", null)
            ?.split('\n')?.filter { it.isNotBlank() }?.map { CarmenFeature.fromJson(it) } ?: emptyList()

    @JvmStatic
    fun addToHistory(context: Context, feature: CarmenFeature) {
        val places = (listOf(feature) + recentHistory(context).filter { it.id() != feature.id() || it.placeName() != feature.placeName() }).take(10)
        context.getSharedPreferences(HISTORY, Context.MODE_PRIVATE).edit().putString("places", places.joinToString("\n") { it.toJson() }).apply()
    }

    @JvmStatic
    fun clearRecentHistory(context: Context?) {
        context?.getSharedPreferences(HISTORY, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }
}
