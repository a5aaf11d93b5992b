/*
 * Describes a planner vehicle and keeps one chosen vehicle as JSON in default shared preferences:
 * save writes it under the PlannerVehicle key, and load parses that key into a new Vehicle,
 * ignoring the instance it is called on.
 */
package com.elvotra.route220.models.responses.planner

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonParseException

data class Vehicle(val key: String? = null, val brandId: String? = null, val brandName: String? = null, val name: String? = null,
                   val year: String? = null, val motorType: String? = null, val variant: String? = null, val batteryName: String? = null,
                   val connectorTypes: List<Int>? = null, val chargerPowerDC: Double?) {
    var searchableString: String? = null

    /**
     * searchableString stays null until this runs; a null brand or name becomes empty, so brand
     * null and name "X" give " X".
     */
    fun setSearchableString() {
        val brand = this.brandName ?: ""
        val name = this.name ?: ""
        searchableString = "$brand $name"
    }

    fun load(context: Context): Vehicle? {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val gson = Gson()
        // A missing key yields "{}", which parses to a Vehicle with every field null, not to null.
        val json = sharedPreferences.getString("PlannerVehicle", "{}") ?: "{}"
        return try {
            gson.fromJson(json, Vehicle::class.java)
        } catch (e: JsonParseException) {
            null
        }
    }

    fun save(context: Context) {
        val preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val gson = Gson()
        val json = gson.toJson(this)
        preferencesEditor.putString("PlannerVehicle", json)
        preferencesEditor.apply()
    }

    fun hasDC(): Boolean {
        // Only presence counts, so a power of 0.0 still reports DC.
        return chargerPowerDC != null
    }
}
