/*
 * Persists planner responses as one JSON string under a single shared-preferences key; load
 * returns a new Trips without changing the receiver, so callers must use its result.
 */
package com.elvotra.route220.models.responses.planner

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParseException

class Trips {
    var items = mutableListOf<BeNomadPlannerResponse>()
    fun load(context: Context): Trips {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        val trips: Trips
        // A missing key falls back to an empty JSON object, which gives a Trips with an empty
        // list.
        val jsonString = sharedPref.getString("PlannerSavedTrips", "{}") ?: "{}"
        try {
            trips = Gson().fromJson(jsonString, Trips::class.java)
        }
        catch (e: JsonParseException){
            // Malformed stored JSON yields an empty Trips instead of throwing.
            return Trips()
        }
        return trips
    }
    fun save(context: Context) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        with(sharedPref.edit()) {
            putString("PlannerSavedTrips", Gson().toJson(this@Trips))
            apply()
        }
    }
}
