/*
 * Collects every parameter of a route-planning request and persists it between sessions. The UI
 * fills origin, destination, waypoints and selectedConnectors, then bindObjects and bindConnectors
 * copy them into the flat fields the request needs (startLat/startLon, stopLat/stopLon, vias,
 * connectorTypes). getJson serializes a copy without those UI objects, so the binding calls must
 * run first for the JSON to carry current coordinates. save and load round-trip the whole payload
 * through default shared preferences under one key, and times are kept as epoch-millisecond
 * strings converted to Date on demand.
 */
package com.elvotra.route220.models.requests.planner

import android.content.Context

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.elvotra.route220.models.responses.planner.Connector
import com.elvotra.route220.models.responses.planner.Vehicle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RoutePayload {
    var startLat: Double = 0.0
    var startLon: Double = 0.0
    var stopLat: Double = 0.0
    var stopLon: Double = 0.0
    var origin : WayPointObject? = null
    var destination : WayPointObject? = null
    var waypoints : MutableList<WayPointObject>? = null
    var vias : MutableList<Via>? = null

    var vehicle: String? = null
    var vehicleObject: Vehicle? = null
    var initBatLvl: Float = 95.0f
    var minBatLvl: Float = 15.0f
    var minArrivalBatLvl: Float = 15.0f
    var temperature: Float = 18.0f
    var extraPayload: Float = 75.0f
    var pl: Boolean = false
    var selectedConnectors: List<Connector>? = null
    var allowNaStatus:Boolean = false

    /**
     * Epoch milliseconds as a string, set when the instance is created; departureDate parses it
     * back with toLong.
     */
    var departureTime: String = Date().time.toString()
    var arrivalTime : String? = null
    var stepPointPlugingTime : Int? = null

    var algo: String = "v3"
    var csps: List<String> = listOf("evway")

    var csfs: List<String>? = null

    var epl: Boolean = true
    var connectorTypes: List<Int>? = null
    var cur: String = "EUR"
    var allowMaxSpdReco: Boolean = false
    var drivingStyle: DrivingStyle = DrivingStyle()
    var criterias: MutableList<TypeOfCriteria> = mutableListOf<TypeOfCriteria>()
    var weather: Boolean = true

    /**
     * When origin or destination has no center, the matching coordinates keep their earlier
     * values. A null waypoints list leaves vias untouched, while a non-null one rebuilds vias from
     * scratch: with three waypoints, one lacking a center, vias ends with two entries in waypoint
     * order.
     */
    fun bindObjects(context: Context) {

        this.origin?.let {
            it?.center?.let {
                 this.startLat = it.latitude()
                 this.startLon = it.longitude()
            }
        }

        this.destination?.let {
            it?.center?.let {
                this.stopLat = it.latitude()
                this.stopLon = it.longitude()
            }
        }

        this.waypoints?.let {
            if (this.vias == null){
                this.vias = mutableListOf<Via>()
            }
            else {
                this.vias?.clear()
            }

            for (item in it) {
                item?.center?.let{
                    var via = Via()
                    via.lat = it.latitude()
                    via.lon = it.longitude()

                    this.vias?.let {
                        it.add(via)
                    }
                }
            }
        }

        weather = true

    }

    /**
     * Maps each selected connector id to an Int, writing 0 for a null id; an empty selection
     * yields null rather than an empty list. If selectedConnectors is null, connectorTypes keeps
     * its previous value.
     */
    fun bindConnectors() {
        var selectedConnectorTypes: MutableList<Int> = mutableListOf()

        selectedConnectors?.let{
            for(item in it) {
                var id: Long? = item.id
                selectedConnectorTypes.add(id?.toInt()?:0)
            }

            connectorTypes = if (selectedConnectorTypes.count() == 0) {
                null
            } else {
                selectedConnectorTypes
            }
        }
    }

    /**
     * Falls back to a fresh payload when the saved JSON cannot be parsed. A restored payload
     * keeps a departure still to come and starts from now when the saved one is past; it always
     * gets weather on and keeps the saved driving style.
     */
    fun load(context: Context): RoutePayload {
       // With no saved entry the fallback "{}" parses to a payload holding the field defaults,
       // because Gson builds it through the no-argument constructor.
       val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val p = Gson()
        val savedPayload = prefs.getString("savedRoutePayload", "{}") ?: "{}"

        val result = try{
            var restored = p.fromJson(savedPayload, RoutePayload::class.java)

            // Compares epoch milliseconds: a saved departure of 1000 with the clock at 5000
            // becomes "5000", while a later saved time is kept.
            if (restored.departureTime.toLong() < Date().time) restored.departureTime = (Date().time).toString()
            restored.weather = true

            restored
        }catch (e: JsonParseException) {
            RoutePayload()
        }

        return result
    }

    fun save(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context);
        val editor = prefs.edit()

        val p = Gson()
        // The whole object is stored, including origin, destination and vehicleObject, so load
        // restores them as well.
        editor.putString("savedRoutePayload", p.toJson(this))

        editor.apply()
    }


    // Deep copy through a JSON round trip
    fun clone_2(): RoutePayload {
        val output = Gson().toJson(this, RoutePayload::class.java)
        val clone = Gson().fromJson(output, RoutePayload::class.java)
        return clone
    }

    fun departureDate(): Date{
        // Throws NumberFormatException if departureTime is not a numeric string.
        return Date(departureTime.toLong())
    }

    fun departureDateString(): String{
        val format = "yyyy-MM-dd"
        return departureDate().dateToString(format)
    }

    fun departureTimeString(): String{
        val format = "HH:mm"
        return departureDate().dateToString(format)
    }


    fun arrivalDate(): Date?{
        return arrivalTime?.let {
            Date(it.toLong())
        }
    }

    fun arrivalDateString(): String{
        val format = "yyyy-MM-dd"
        // Shows the placeholder while no arrival time is set.
        return (arrivalDate()?.dateToString(format))?: "--/--/--"
    }

    fun arrivalTimeString(): String{
        val format = "HH:mm"
        return (arrivalDate()?.dateToString(format))?: "--:--"
    }

    private fun Date.dateToString(format: String): String {
        // Formats with the default locale and the formatter's default time zone, so the text
        // follows device settings.
        val dateFormatter = SimpleDateFormat(format, Locale.getDefault())
        return dateFormatter.format(this)
    }



    enum class TypeOfCriteria(val rawValue:String) {

        AVOID_UNPAVED("AVOID_UNPAVED"),
        AVOID_FERRIES("AVOID_FERRIES"),
        AVOID_MOTORWAYS("AVOID_MOTORWAYS"),
        AVOID_TOLLS("AVOID_TOLLS"),
        TRAFFIC("TRAFFIC"),
        AVOID_CROSSING_BORDER("AVOID_CROSSING_BORDER")
        ;

        companion object {
            operator fun invoke(rawValue: String): TypeOfCriteria? = values().firstOrNull { it.rawValue == rawValue }
        }
    }

    public fun someAdvancedOptionIsEnabled(): Boolean{
        // Date equality compares milliseconds, so an arrival equal to the departure does not
        // count. TRAFFIC and AVOID_UNPAVED are not checked below, so either alone leaves this
        // false.
        if (this.arrivalTime != null && (this.arrivalDate() != this.departureDate())){
            return true
        }
        if (criterias.contains(TypeOfCriteria.AVOID_TOLLS)){
            return true
        }
        if (criterias.contains(TypeOfCriteria.AVOID_MOTORWAYS)){
            return true
        }
        if (criterias.contains(TypeOfCriteria.AVOID_FERRIES)){
            return true
        }
        if (criterias.contains(TypeOfCriteria.AVOID_CROSSING_BORDER)){
            return true
        }
        // A non-empty connectorTypes counts, so with connectors selected this reflects the list
        // only after bindConnectors has run.
        if (connectorTypes != null && (connectorTypes?.count()?:0) > 0){
            return true
        }
        if (allowMaxSpdReco){
            return true
        }
        if (drivingStyle.mode != DrivingStyle.TypeOfDrivingStyle.NORMAL) {
            return true
        }
        return false
    }

    /**
     * Restores the fields tested by someAdvancedOptionIsEnabled, making it return false
     * afterwards, and also clears stepPointPlugingTime and allowNaStatus. The departure moves to
     * the current time.
     */
    public fun resetAdvancedFilters(){
        this.departureTime = Date().time.toString()
        this.arrivalTime = null
        this.stepPointPlugingTime = null
        this.allowMaxSpdReco = false
        this.allowNaStatus = false
        this.connectorTypes = null
        this.selectedConnectors = null
        this.drivingStyle = DrivingStyle()
        this.criterias = mutableListOf<TypeOfCriteria>()

    }



    fun getJson() : String {
        // Works on a JSON copy, so nulling the UI objects below leaves this instance intact; the
        // output keeps the bound coordinates, vias and connectorTypes.
        val cp = this.clone_2()
        cp.vehicleObject = null
        cp.origin = null
        cp.destination = null
        cp.origin = null
        cp.selectedConnectors = null

        return Gson().toJson(cp)
    }

}
