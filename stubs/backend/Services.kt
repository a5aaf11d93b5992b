/*
 * Stand-ins for the outside web services the app calls besides its backend:
 * - the trip-planning service (util BENOMAD_*): vehicles and connectors from data.json, and a route over
 *   straight legs between the waypoints, with a charging stop at the station nearest to where the car's
 *   range runs out, among those with a free connector of a type asked for (else the car's) that match the
 *   asked station tags and criteria;
 * - the map's directions service: a straight-line route between the given points;
 * - the map's geocoding service: places from data.json found by name, or the street address nearest to a position.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import java.net.URLDecoder
import kotlin.math.max
import kotlin.math.min

/**
 * Answers the app's calls to the trip planner, the map directions service and the map geocoding
 * service from the backend's data and stations. Each planner call first compares the given
 * authorization with the one passed at construction. The route walks the legs between start, vias
 * and stop. Where the battery would fall below the minimum, the car detours to the nearest
 * qualifying station with a free connector, charges to 80% and goes on. Directions and geocoding
 * use straight lines and nearest-by-distance lookups over the same places and stations.
 */
class Services(private val backend: Backend, private val plannerAuthorization: String) {
    private val gson = Gson()
    private val data get() = backend.data

    private fun JsonObject.num(name: String): Double? = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()

    // ---- trip planner ----

    fun plannerVehicles(authorization: String?): Reply =
        if (authorization != plannerAuthorization) plannerError(401, "UNAUTHORIZED", "Wrong credentials.")
        else Reply(200, backend.json("vehicles" to data.getAsJsonArray("plannerVehicles")))

    fun plannerConnectors(authorization: String?): Reply =
        if (authorization != plannerAuthorization) plannerError(401, "UNAUTHORIZED", "Wrong credentials.")
        else Reply(200, backend.json("types" to data.getAsJsonArray("plannerConnectors")))

    private fun plannerError(status: Int, code: String, message: String) = Reply(status, backend.json("code" to code, "message" to message))

    /** Answers RoutePayload.getJson(): journey, input points, bounding box, charging stops and the line (polyline, precision 5). */
    fun plannerRoute(authorization: String?, body: String): Reply {
        if (authorization != plannerAuthorization) return plannerError(401, "UNAUTHORIZED", "Wrong credentials.")
        val p = try {
            gson.fromJson(body, JsonObject::class.java)
        } catch (e: Exception) {
            return plannerError(400, "BAD_REQUEST", "The request is not JSON.")
        }
        val vehicle = data.getAsJsonArray("plannerVehicles").map { it.asJsonObject }
            .firstOrNull { it.get("key").asString == p.get("vehicle")?.takeIf { v -> v.isJsonPrimitive }?.asString }
            ?: return plannerError(400, "NO_VEHICLE", "Choose a vehicle.")
        val start = Point.fromLngLat(p.num("startLon") ?: 0.0, p.num("startLat") ?: 0.0)
        val stop = Point.fromLngLat(p.num("stopLon") ?: 0.0, p.num("stopLat") ?: 0.0)
        if (start.latitude() == 0.0 && start.longitude() == 0.0 || stop.latitude() == 0.0 && stop.longitude() == 0.0)
            return plannerError(400, "NO_ROUTE", "Choose where to start and where to go.")
        val vias = p.getAsJsonArray("vias")?.map { Point.fromLngLat(it.asJsonObject.num("lon")!!, it.asJsonObject.num("lat")!!) } ?: emptyList()
        val capacity = vehicle.num("capacity")!!
        val perKm = vehicle.num("consumption")!!
        var battery = p.num("initBatLvl") ?: 95.0
        val minBattery = max(p.num("minBatLvl") ?: 15.0, p.num("minArrivalBatLvl") ?: 15.0)
        val departure = (p.get("departureTime")?.asString?.toDoubleOrNull() ?: 0.0) / 1000
        val criteria = p.getAsJsonArray("criterias")?.map { it.asString }.orEmpty()
        val kmh = if ("AVOID_MOTORWAYS" in criteria) 60.0 else 90.0
        val speed = kmh / 3.6
        val types = (p.getAsJsonArray("connectorTypes") ?: vehicle.getAsJsonArray("connectorTypes")).map { it.asInt }
        val plugs = data.getAsJsonArray("plannerConnectors").map { it.asJsonObject }.filter { it.get("id").asInt in types }
        // csfs are "pool.tags == \"x\"" expressions: a station qualifies with every tag asked for
        val tags = p.getAsJsonArray("csfs")?.map { it.asString.substringAfter('"').substringBefore('"').lowercase() }.orEmpty()
        /** The station's free connector of an asked type with the most power, and that type. */
        fun plug(station: JsonObject) = station.getAsJsonArray("connectors").map { it.asJsonObject }
            .filter { backend.connectorStatus(it) == "AVAILABLE" }
            .mapNotNull { c -> plugs.firstOrNull { it.get("stationType").asString == c.get("type").asString }?.let { c to it } }
            .maxByOrNull { it.first.num("power")!! }
        /** The stations that qualify, each with its plug. */
        val chargers = backend.stations().mapNotNull { s -> plug(s)?.let { s to it } }.filter { (s, _) ->
            val own = s.getAsJsonArray("tags")?.map { it.asString.lowercase() }.orEmpty()
            own.containsAll(tags) && !("highway" in own && ("AVOID_MOTORWAYS" in criteria || "AVOID_TOLLS" in criteria))
        }.toMap()
        var time = departure
        var distance = 0.0
        var consumed = 0.0
        var chargingTime = 0.0
        var chargingCost = 0.0
        // distance and driving time at the last stop: each stop reports the leg that ends at it
        var legStart = 0.0 to 0.0
        val line = mutableListOf(start)
        val stops = JsonArray()
        val points = listOf(start) + vias + stop
        for (i in 0 until points.size - 1) {
            var from = points[i]
            val to = points[i + 1]
            while (true) {
                val legKm = km(from, to)
                val reachKm = (battery - minBattery) / 100 * capacity / perKm
                if (legKm <= reachKm) {
                    battery -= legKm * perKm / capacity * 100
                    consumed += legKm * perKm
                    distance += legKm * 1000
                    time += legKm * 1000 / speed
                    line += to
                    break
                }
                // the car stops at the station nearest to the point where the battery reaches its minimum
                val f = max(reachKm, 0.0) / legKm
                val empty = Point.fromLngLat(from.longitude() + (to.longitude() - from.longitude()) * f, from.latitude() + (to.latitude() - from.latitude()) * f)
                val station = nearest(chargers.keys.toList(), empty)
                    ?: return plannerError(422, "NO_CHARGER", "No charging station along the way.")
                val at = Point.fromLngLat(station.num("lon")!!, station.num("lat")!!)
                val toStation = km(from, at)
                if (toStation > reachKm * 1.5 || (at.latitude() == from.latitude() && at.longitude() == from.longitude()))
                    return plannerError(422, "OUT_OF_RANGE", "The next charging station is out of the car's range.")
                battery -= toStation * perKm / capacity * 100
                consumed += toStation * perKm
                distance += toStation * 1000
                time += toStation * 1000 / speed
                val arrival = time
                val driven = time - departure - chargingTime
                val arrivalBattery = battery
                val (connector, type) = chargers.getValue(station)
                val current = if (type.get("dc").asBoolean) "DC" else "AC"
                val power = min(vehicle.num("chargerPower$current") ?: 22.0, connector.num("power")!!)
                val energy = (80.0 - battery) / 100 * capacity
                val seconds = energy / power * 3600
                val price = energy * 0.69
                chargingTime += seconds
                chargingCost += price
                time += seconds
                battery = 80.0
                line += at
                stops.add(backend.json(
                    "id" to station.get("id").asInt.toString(), "brand" to station.get("operator").asString, "nameOfPool" to station.get("name").asString,
                    "availabilityStatus" to "AVAILABLE", "longitude" to at.longitude(), "latitude" to at.latitude(),
                    "distance" to distance - legStart.first, "duration" to driven - legStart.second, "arrivalTime" to arrival, "departureTime" to time,
                    "consumed" to consumed, "arrivalBatteryLevel" to arrivalBattery, "departureBatteryLevel" to battery,
                    "chargingPower" to backend.json("currentType" to current, "power" to power, "cnnTypeID" to type.get("id").asInt),
                    "chargingCost" to backend.json("currency" to "EUR", "withoutVat" to price / 1.22, "includeVat" to price),
                    "chargingTime" to seconds, "countryCode" to station.get("country").asString, "postalCode" to station.get("postalCode").asString,
                    "city" to station.get("city").asString, "street" to station.get("street").asString, "streetNumber" to station.get("streetNumber").asString,
                    "maxSpeed" to kmh,
                ))
                legStart = distance to driven
                from = at
            }
        }
        val lats = line.map { it.latitude() }
        val lons = line.map { it.longitude() }
        return Reply(200, backend.json(
            "name" to "route", "logTag" to "route-${java.util.UUID.randomUUID()}",
            "journey" to backend.json("distance" to distance, "duration" to time - departure - chargingTime, "batteryLevel" to battery, "consumed" to consumed,
                "chargingCost" to backend.json("currency" to "EUR", "withoutVat" to chargingCost / 1.22, "includeVat" to chargingCost),
                "chargingTime" to chargingTime, "departureTime" to departure, "arrivalTime" to time, "vehicle" to vehicle.get("key").asString),
            "inputInfo" to backend.json("start" to point(start, p, "origin", kmh), "stop" to point(stop, p, "destination", kmh)),
            "boundingBox" to backend.json("minLon" to lons.minOrNull(), "minLat" to lats.minOrNull(), "maxLon" to lons.maxOrNull(), "maxLat" to lats.maxOrNull()),
            "route" to backend.json("stepPoints" to stops, "encodedPolyline" to PolylineUtils.encode(line, 5)),
        ))
    }

    /** A trip's end, with the speed in km/h that the planner drove at. */
    private fun point(at: Point, p: JsonObject, name: String, kmh: Double) = backend.json(
        "address" to (p.getAsJsonObject(name)?.get("placeName")?.takeIf { it.isJsonPrimitive }?.asString ?: nearestPlace(at).get("name").asString),
        "lon" to at.longitude(), "lat" to at.latitude(), "maxSpeed" to kmh)

    private fun km(a: Point, b: Point) = Backend.distanceMeters(a.latitude(), a.longitude(), b.latitude(), b.longitude()) / 1000

    // ---- map directions and geocoding ----

    /** GET /directions/v5/{user}/{profile}/{lon,lat;lon,lat...}: one straight leg between each pair of points. */
    fun directions(path: String): Reply {
        val coordinates = URLDecoder.decode(path.substringAfterLast('/'), "UTF-8").removeSuffix(".json")
        val points = try {
            coordinates.split(';').map { c -> c.split(',').let { Point.fromLngLat(it[0].toDouble(), it[1].toDouble()) } }
        } catch (e: Exception) {
            return Reply(422, backend.json("code" to "InvalidInput", "message" to "Coordinates are not valid."))
        }
        if (points.size < 2) return Reply(422, backend.json("code" to "InvalidInput", "message" to "At least two points are needed."))
        // Unlike the Mapbox Directions API, which follows roads for the requested profile, this
        // reads only the coordinate segment of the path. Every profile gives straight legs at a
        // fixed 50 km/h with empty steps, and the geometry is always encoded at precision 6.
        val speed = 50.0 / 3.6
        val legs = (0 until points.size - 1).map { i ->
            val meters = km(points[i], points[i + 1]) * 1000
            backend.json("distance" to meters, "duration" to meters / speed, "summary" to "", "steps" to JsonArray())
        }
        val distance = legs.sumOf { it.get("distance").asDouble }
        val route = backend.json("distance" to distance, "duration" to distance / speed, "weight" to distance / speed,
            "weight_name" to "routability", "geometry" to PolylineUtils.encode(points, 6), "legs" to legs)
        val waypoints = points.map { backend.json("name" to nearestPlace(it).get("name").asString, "location" to listOf(it.longitude(), it.latitude())) }
        return Reply(200, backend.json("code" to "Ok", "routes" to listOf(route), "waypoints" to waypoints, "uuid" to "stand-in"))
    }

    /** GET /geocoding/v5/mapbox.places/{query}.json: the places whose name starts with the query, or the nearest to "lon,lat". */
    fun geocoding(path: String): Reply {
        val query = URLDecoder.decode(path.substringAfterLast('/').removeSuffix(".json"), "UTF-8").trim()
        val position = query.split(',').takeIf { it.size == 2 }?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        // A Mapbox reverse lookup returns several features of different types near the position,
        // such as address, postcode, place and region. This stub returns a single address feature
        // built from the nearest station.
        if (position != null) return Reply(200, backend.json("type" to "FeatureCollection", "query" to position,
            "features" to listOf(nearestAddress(Point.fromLngLat(position[0], position[1]))), "attribution" to "stand-in"))
        val places = data.getAsJsonArray("places").map { it.asJsonObject }
        val found = places.filter { it.get("name").asString.startsWith(query, ignoreCase = true) || (query.length >= 3 && it.get("name").asString.contains(query, true)) }
        val features = found.mapIndexed { i, place ->
            val lon = place.num("lon")!!
            val lat = place.num("lat")!!
            // Mapbox scores each match and gives features stable ids. Here relevance is always
            // 1.0, and the id is only the place's position in the filtered list.
            backend.json("id" to "place.${i + 1}", "type" to "Feature", "place_type" to listOf("place"), "relevance" to 1.0,
                "properties" to JsonObject(), "text" to place.get("name").asString,
                "place_name" to "${place.get("name").asString}, ${place.get("context").asString}",
                "center" to listOf(lon, lat), "geometry" to backend.json("type" to "Point", "coordinates" to listOf(lon, lat)))
        }
        return Reply(200, backend.json("type" to "FeatureCollection", "query" to query.split(' '), "features" to features, "attribution" to "stand-in"))
    }

    /** The known street address (a station's) nearest to [at], as an address feature with its postcode, place and region. */
    private fun nearestAddress(at: Point): JsonObject {
        val station = nearest(backend.stations(), at)!!
        fun text(name: String) = station.get(name).asString
        val region = nearestPlace(at).get("context").asString.substringBefore(',')
        val center = listOf(station.num("lon")!!, station.num("lat")!!)
        return backend.json("id" to "address.${station.get("id").asString}", "type" to "Feature", "place_type" to listOf("address"),
            "relevance" to 1.0, "properties" to JsonObject(), "text" to text("street"), "address" to text("streetNumber"),
            "place_name" to "${text("street")} ${text("streetNumber")}, ${text("postalCode")} ${text("city")}",
            "center" to center, "geometry" to backend.json("type" to "Point", "coordinates" to center),
            "context" to listOf(backend.json("id" to "postcode.1", "text" to text("postalCode")),
                backend.json("id" to "place.1", "text" to text("city")), backend.json("id" to "region.1", "text" to region)))
    }

    private fun nearestPlace(at: Point): JsonObject = nearest(data.getAsJsonArray("places").map { it.asJsonObject }, at)!!

    /** Of the objects with "lat" and "lon", the one nearest to [at]. */
    private fun nearest(of: List<JsonObject>, at: Point): JsonObject? = of.minByOrNull { km(at, Point.fromLngLat(it.num("lon")!!, it.num("lat")!!)) }
}
