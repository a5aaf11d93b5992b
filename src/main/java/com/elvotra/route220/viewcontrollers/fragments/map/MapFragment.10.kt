package com.elvotra.route220.viewcontrollers.fragments.map

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.goebl.simplify.Simplify
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.elvotra.route220.R
import com.elvotra.route220.models.filter.MapFilter
import com.elvotra.route220.models.responses.planner.BeNomadPlannerResponse
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.mapboxPointExtractor
import com.elvotra.route220.viewcontrollers.activities.BarcodeScannerActivity
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.PlannerResultsFragment
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein

class MapFragment : BaseFragment(), KodeinAware {

    override val kodein: Kodein by closestKodein()


    var mapBoxMap: MapboxMap? = null

    //planner


    private var excludeGetMarkers: Boolean = false

    private var currentRoute: DirectionsRoute? = null

    private val SELECTED_TAB = "selectedTabLayout"

    companion object {
        @JvmStatic
        fun newInstance(param1: String): MapFragment {
            val fragment = MapFragment()
            val args = Bundle()
            // The key is read from an instance field, so every fragment stores its argument under
            // "selectedTabLayout".
            args.putString(fragment.SELECTED_TAB, param1)
            fragment.arguments = args
            return fragment
        }
    }

    private fun getMyLocation() {
        context?.let {
            if (ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Both checks must come first because getLastLocation needs a location permission;
                // with neither granted nothing is asked for and nothing happens.
                mapBoxMap?.locationComponent?.locationEngine?.getLastLocation(object :
                    LocationEngineCallback<LocationEngineResult> {
                    override fun onSuccess(result: LocationEngineResult?) {
                        result?.apply {
                            locations?.let { locations ->
                                if (locations.size > 0) {
                                    // Only the first location in the result is used; an empty or
                                    // null list does nothing.
                                    val loc = locations[0]
                                    placeSelected(loc.latitude, loc.longitude)
                                }
                            }
                        }
                    }

                    override fun onFailure(exception: java.lang.Exception) {
                        exception.printStackTrace()
                    }
                })
            }
        }
    }

    private fun showPlannerBottomSheet(json: String) {

        val fragment = PlannerResultsFragment.newInstance(json)
        // Gives the sheet a direct reference back to this fragment so it can call back into the
        // map.
        fragment.mapFragment = this

        // Assumes the fragment is attached to a MainActivity; with any other host, or when
        // detached, the cast throws.
        val supportFragmentManager = (context as MainActivity).supportFragmentManager
        fragment.show(supportFragmentManager, "PlannerResultsFragment")
    }


    private fun showRouteOnMap(plannerResponse: BeNomadPlannerResponse) {

        val shapeString = plannerResponse.route?.encodedPolyline ?: return
        // Decodes with precision 5, so the encoded shape must use 1e-5 degree units; a precision-6
        // string would decode to points ten times too small.
        val decoded = com.mapbox.geojson.utils.PolylineUtils.decode(shapeString, 5)

        val lineString = LineString.fromLngLats(decoded)
        mapBoxMap?.apply {


            val currentRouteJson = "{\r\n" +
                    "  \"weight_name\": \"auto\",\r\n" +
                    "  \"weight\": 296.434,\r\n" +
                    "  \"duration\": 220.762,\r\n" +
                    "  \"distance\": 706.383,\r\n" +
                    "  \"legs\": [\r\n" +
                    "    {\r\n" +
                    "      \"admins\": [{\"iso_3166_1_alpha3\": \"USA\", \"iso_3166_1\": \"US\"}],\r\n" +
                    "      \"weight\": 296.434,\r\n" +
                    "      \"duration\": 220.762,\r\n" +
                    "      \"steps\": [\r\n" +
                    "        {\r\n" +
                    "          \"intersections\": [\r\n" +
                    "            {\r\n" +
                    "              \"entry\": [true],\r\n" +
                    "              \"bearings\": [299],\r\n" +
                    "              \"duration\": 1.309,\r\n" +
                    "              \"mapbox_streets_v8\": {\"class\": \"street\"},\r\n" +
                    "              \"is_urban\": true,\r\n" +
                    "              \"admin_index\": 0,\r\n" +
                    "              \"out\": 0,\r\n" +
                    "              \"weight\": 1.539,\r\n" +
                    "              \"geometry_index\": 0,\r\n" +
                    "              \"location\": [0.01, 0.02]\r\n" +
                    "            },\r\n" +
                    "          ],\r\n" +
                    "          \"maneuver\": {\r\n" +
                    "            \"type\": \"depart\",\r\n" +
                    "            \"instruction\": \"Drive northwest on East 13th Street.\",\r\n" +
                    "            \"bearing_after\": 299,\r\n" +
                    "            \"bearing_before\": 0,\r\n" +
                    "            \"location\": [0.01, 0.02]\r\n" +
                    "          },\r\n" +
                    "          \"name\": \"East 13th Street\",\r\n" +
                    "          \"duration\": 62.26,\r\n" +
                    "          \"distance\": 185.82,\r\n" +
                    "          \"driving_side\": \"right\",\r\n" +
                    "          \"weight\": 74.757,\r\n" +
                    "          \"mode\": \"driving\",\r\n" +
                    "          \"geometry\": \"qqfulAl_cclCo@nBkn@noBs@|B\"\r\n" +
                    "        },\r\n" +
                    "        {\r\n" +
                    "          \"intersections\": [\r\n" +
                    "            {\r\n" +
                    "              \"entry\": [false, true],\r\n" +
                    "              \"in\": 0,\r\n" +
                    "              \"bearings\": [119, 210],\r\n" +
                    "              \"duration\": 8.377,\r\n" +
                    "              \"turn_weight\": 22.5,\r\n" +
                    "              \"turn_duration\": 7.395,\r\n" +
                    "              \"mapbox_streets_v8\": {\"class\": \"secondary\"},\r\n" +
                    "              \"is_urban\": true,\r\n" +
                    "              \"admin_index\": 0,\r\n" +
                    "              \"out\": 1,\r\n" +
                    "              \"weight\": 23.654,\r\n" +
                    "              \"geometry_index\": 3,\r\n" +
                    "              \"location\": [0.01, 0.02]\r\n" +
                    "            }\r\n" +
                    "          ],\r\n" +
                    "          \"maneuver\": {\r\n" +
                    "            \"type\": \"turn\",\r\n" +
                    "            \"instruction\": \"Turn left onto 5th Avenue.\",\r\n" +
                    "            \"modifier\": \"left\",\r\n" +
                    "            \"bearing_after\": 210,\r\n" +
                    "            \"bearing_before\": 299,\r\n" +
                    "            \"location\": [0.01, 0.02]\r\n" +
                    "          },\r\n" +
                    "          \"name\": \"5th Avenue\",\r\n" +
                    "          \"duration\": 20.663,\r\n" +
                    "          \"distance\": 81,\r\n" +
                    "          \"driving_side\": \"right\",\r\n" +
                    "          \"weight\": 42.074,\r\n" +
                    "          \"mode\": \"driving\",\r\n" +
                    "          \"geometry\": \"adhulAjwfclCbBjAd`@jXdBlA\"\r\n" +
                    "        }, \r\n" +
                    "      ],\r\n" +
                    "      \"distance\": 10.383,\r\n" +
                    "      \"summary\": \"East 13th Street, East 12th Street\"\r\n" +
                    "    }\r\n" +
                    "  ],\r\n" +
                    "  \"geometry\": \"qqfulAl_cclCoq@|vBnf@d]jvBszG\"\r\n" +
                    "}"
            // The route is built from the inline JSON above, not from the planner response, so its
            // steps and geometry are the same for every planner result.
            currentRoute = DirectionsRoute.fromJson(currentRouteJson)
            // Shared through StaticMarkers so other code can read the active route;
            // resetPlannerLayers sets it back to null.
            StaticMarkers.directionsRoute = currentRoute
            // Markers are reloaded and view model data refetched before the planner layers are
            // added below, so these calls run even when the map has no style yet.
            reloadMarkers()
            getViewModelData()




            val style = style
            style?.apply {

                val whiteColor = Color.parseColor("#ffffff")
                val colorAccent = Color.parseColor("#00B0FF")

                // Adding a source whose id is already in the style fails, so resetPlannerLayers
                // must remove the planner layers and sources before a second route is drawn.
                addSource(GeoJsonSource("planner-line-source", FeatureCollection.fromFeature(
                    Feature.fromGeometry(
                        lineString
                    )
                )))

                // The layer reads from "planner-line-source" by id, so the source has to be added
                // first.
                val roadLayer = LineLayer("planner-line-layer", "planner-line-source")
                roadLayer.setProperties(
                    lineCap(Property.LINE_CAP_ROUND),
                    lineJoin(Property.LINE_JOIN_MITER),
                    lineOpacity(0.95f),
                    lineWidth(11f),
                    lineColor(colorAccent)
                )

                addLayer(roadLayer)


                // The Simplify instance is built with this empty array, and the real points are
                // passed to simplify() below instead.
                var markerPoints: Array<Point> = emptyArray();
                val simplify = Simplify(
                    markerPoints,
                    mapboxPointExtractor
                )


                val zoomLine = lineString.coordinates()
                markerPoints = zoomLine.toTypedArray()
                // Reduce the vertices
                val result = simplify.simplify(markerPoints, 20.0, false)


                val list = arrayListOf<LatLng>()
                result.forEach {
                    list.add(LatLng(it.latitude(), it.longitude()))
                }

                // A bounds builder needs at least two points, so a route that decodes or
                // simplifies to fewer than two vertices fails here.
                val boundsLine = LatLngBounds.Builder().includes(list).build()

                // The 175 pixel padding keeps the route ends and the origin and destination
                // circles away from the map edges.
                animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        boundsLine,
                        175
                    ), null
                )

                val inputInfo = plannerResponse.inputInfo
                inputInfo?.start?.apply {

                    addSource(GeoJsonSource("planner-origin-source", FeatureCollection.fromFeature(
                        Feature.fromGeometry(
                            Point.fromLngLat(this.lon?.toDouble() ?: 0.0, this.lat?.toDouble() ?: 0.0)
                        )
                    )))

                    // Added after the route line so the origin circle is drawn on top of it.
                    val poinsStartLayer = CircleLayer("planner-origin-layer", "planner-origin-source")
                    poinsStartLayer.setProperties(
                        circleColor(colorAccent),
                        circleStrokeColor(whiteColor),
                        circleRadius(10f),
                        circleStrokeWidth(2f)
                    )
                    addLayer(poinsStartLayer)
                }
                // Same as the start marker, with the source and layer ids the reset step removes.
                inputInfo?.stop?.apply {

                    addSource(GeoJsonSource("planner-destination-source", FeatureCollection.fromFeature(
                        Feature.fromGeometry(
                            Point.fromLngLat(this.lon?.toDouble() ?: 0.0, this.lat?.toDouble() ?: 0.0)
                        )
                    )))

                    val poinsStopLayer = CircleLayer("planner-destination-layer", "planner-destination-source")
                    poinsStopLayer.setProperties(
                        circleColor(colorAccent),
                        circleStrokeColor(whiteColor),
                        circleRadius(10f),
                        circleStrokeWidth(2f)
                    )
                    addLayer(poinsStopLayer)
                }

                // stepPoints is read straight from plannerResponse.route; the smart cast from the
                // elvis return above makes it non-null here.
                plannerResponse.route.stepPoints?.apply {
                    var poiList = arrayListOf<Feature>()

                    this.forEach {

                        // Step points with a missing coordinate are placed at 0.0 in the same way
                        // as the start and stop.
                        val feature = Feature.fromGeometry(
                            Point.fromLngLat(
                                it.longitude?.toDouble() ?: 0.0,
                                it.latitude?.toDouble() ?: 0.0
                            )
                        )
                        poiList.add(feature);
                    }

                    val poisSource = FeatureCollection.fromFeatures(poiList)
                    // An empty stepPoints list still adds the source and layer, with no features.
                    addSource(GeoJsonSource("planner-charger-source", poisSource))

                    val poinsLayer = CircleLayer("planner-charger-layer", "planner-charger-source")
                    poinsLayer.setProperties(
                        circleColor(whiteColor),
                        circleStrokeColor(colorAccent),
                        circleRadius(9f),
                        circleStrokeWidth(1f)
                    )
                    addLayer(poinsLayer)
                }
            }
        }

    }

    /**
     * Undoes showRouteOnMap: it clears the route state and removes every planner layer and source
     * so a new route can add them again.
     */
    fun resetPlannerLayers() {

        currentRoute = null
        excludeGetMarkers = false
        StaticMarkers.directionsRoute = null

        mapBoxMap?.style?.apply {
            //line
            getLayer("planner-line-layer")?.let {
                this.removeLayer(it)
            }
            getSource("planner-line-source")?.let {
                this.removeSource(it)
            }
            //start
            getLayer("planner-origin-layer")?.let {
                this.removeLayer(it)
            }
            getSource("planner-origin-source")?.let {
                this.removeSource(it)
            }
            //end
            getLayer("planner-destination-layer")?.let {
                this.removeLayer(it)
            }
            getSource("planner-destination-source")?.let {
                this.removeSource(it)
            }
            //poi
            getLayer("planner-charger-layer")?.let {
                this.removeLayer(it)
            }
            getSource("planner-charger-source")?.let {
                this.removeSource(it)
            }

            // Runs only when the map has a style, unlike the same calls in showRouteOnMap.
            reloadMarkers()
            getViewModelData()

        }

    }


    private fun showBarScanner() {

        // Scanning is offered only when a selected user exists; with no user, the login prompt
        // below is shown instead.
        val user = getSelectedUser(requireContext())
        user?.let {

            MaterialDialog(requireContext())
                .title(R.string.scan_qr_title)
                .message(R.string.scan_qr_desc)
                .apply {
                    negativeButton(R.string.scan_qr_button_ko)
                    positiveButton(R.string.scan_qr_button_ok) {
                        try {
                            val intent = Intent(requireContext(), BarcodeScannerActivity::class.java)
                            intent.putExtra("toolbar", "Scanner")
                            // REORDER_TO_FRONT brings an existing scanner activity forward instead
                            // of stacking a second one.
                            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    show()
                }
            // Returns so the login dialog below never appears when a user is present.
            return

        }

        MaterialDialog(requireContext())
            .title(R.string.alert_login_register_title)
            .message(R.string.alert_login_register_desc)
            .apply {
                negativeButton(R.string.ok)
                positiveButton(R.string.login_now) {
                    (this@MapFragment.context as MainActivity).apply {
                        // Sends the user to login by switching the bottom navigation tab, so it
                        // relies on the host being MainActivity with bottomNavView.
                        findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId =
                            R.id.profilesFragment
                    }
                }
                show()
            }
    }


    private enum class ProvidersType(val rawValue: String) {
        Global("Global"), Premium("Premium"), Approved("Approved"), Limo("Limo"), My("My");

        companion object {
            /**
             * Maps a raw string to its enum constant, returning null for any value not listed;
             * matching is case-sensitive.
             */
            operator fun invoke(rawValue: String) = ProvidersType.values().firstOrNull { it.rawValue == rawValue }
        }
    }

    enum class SearchPlaceModeType {
        FreeMode, From, To
    }

    internal enum class LoadingBarMode {
        LoadingMarker, LoadingStation, LoadingPoi, LoadingRoute
    }


    private fun setShowPois(mapFilter: MapFilter) {
    }


}
