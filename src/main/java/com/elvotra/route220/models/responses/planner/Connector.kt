/*
 * Models a charging connector and keeps one of them as Gson JSON in the default shared preferences
 * under the key "PlannerConnector". save writes this instance there, and load reads that key back,
 * so load returns what the latest save stored.
 */
package com.elvotra.route220.models.responses.planner

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParseException

data class Connector(
        val id: Long? = null,
        val key: String? = null,
        val deprecated: Boolean? = null,
        val name: String? = null,
        val norm: String? = null,
        val maxPower: Double? = null,
        val acSingle: Boolean? = null,
        val acThree: Boolean? = null,
        val dc: Boolean? = null,
        val cable: Boolean? = null
) {
    /**
     * Builds a new Connector from the stored JSON rather than from this instance, returning null
     * when parsing throws JsonParseException.
     */
    fun load(context: Context): Connector? {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val gson = Gson()
        // When nothing is saved, "{}" yields a Connector with every field null, not null itself.
        val plannerStr: String = pref.getString("PlannerConnector", "{}") ?: "{}"
        var connector: Connector?
        try {
            connector = gson.fromJson<Connector>(plannerStr, Connector::class.java)
        } catch (e: JsonParseException) {
            connector = null
        }
        return connector
    }

    fun save(context: Context) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        val gson = Gson()
        val json = gson.toJson(this)
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.putString("PlannerConnector", json)
        editor.apply()
    }

}
