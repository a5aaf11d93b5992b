package com.elvotra.route220.viewcontrollers.fragments.map

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.goebl.simplify.Simplify
import com.google.gson.JsonObject
import com.mapbox.api.directions.v5.MapboxDirections
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.elvotra.route220.util.Constants
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.elvotra.route220.R
import com.elvotra.route220.adapters.MapMarkersAdapter
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.util.mapboxPointExtractor
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.NavigationInfoFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MapFragment: BaseFragment(R.layout.fragment_map), KodeinAware {


    companion object {
        private const val DIRECTIONS_LINE_SOURCE_ID = "directions_line_source_id"
        private const val DIRECTIONS_LINE_LAYER_ID = "linelayer"

        @JvmStatic
        fun newInstance(param1: String) =
            MapFragment().apply {
                arguments = Bundle().apply {
                    putString(SELECTED_TAB, param1)
                }
            }
    }

    private var excludeGetMarkers = false
    private var currentRoute: DirectionsRoute? = null
    private var selectedOrigin: CarmenFeature? = null
    private var selectedDestination: CarmenFeature? = null

    private var navFragment: SuperBottomSheetFragment? = null
    private var markersAdapter: MapMarkersAdapter? = null
    lateinit private var stationIds: ArrayList<Int>
    lateinit private var poisIds: ArrayList<Int>

    lateinit private var mapCoordinatesList: MutableList<Feature>
    var mapBoxMap: MapboxMap? = null

    private fun notifyMarkersAdapter(): Job = launch {
        markersAdapter?.notifyDataSetChanged()
    }

    private fun initMapmarkersAdapter() {
        // Returns early without a known location, because the adapter needs the user's position to
        // be built.
        val myLocation = mapBoxMap?.locationComponent?.lastKnownLocation ?: return
        // markersAdapter != null makes this a no-op once an adapter exists; hideMarkersAdapter
        // clears it so a later call builds a new one.
        if (mapBoxMap == null || context == null || markersAdapter != null) return
        val style = mapBoxMap?.style ?: return
        markersAdapter = MapMarkersAdapter(requireContext(), mapCoordinatesList,
                style, LatLng(myLocation.latitude, myLocation.longitude))
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).adapter = markersAdapter

        markersAdapter?.setOnMarkerClick {
            if (isAdded && context != null){
                // The marker's "id" property must hold an integer string, or toInt throws.
                val stationId = it.getStringProperty("id")
                getStationDetails(setStationDetailsPayloadRequest(stationId.toInt()))
            }
        }
    }

    private fun hideMarkersAdapter() {
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).visibility = View.GONE
        markersAdapter = null
    }

    /**
     * Does nothing when no last known location exists.
     */
    private fun cameraPosition(cameraZoom: Double = 15.0, cameraTilt: Double = 0.0){
        val currentPosition = mapBoxMap?.locationComponent?.lastKnownLocation
        if (currentPosition != null && mapBoxMap != null){
            val position: CameraPosition = CameraPosition.Builder()
                    .target(LatLng(currentPosition.latitude, currentPosition.longitude))
                    .tilt(cameraTilt)
                    .zoom(cameraZoom)
                    .build()
            mapBoxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    /**
     * The layer reads from DIRECTIONS_LINE_SOURCE_ID, so it only shows a line once that source
     * holds geometry.
     */
    private fun drawLineOnMap(loadedMapStyle: Style){
        val routeLineColor = "#00B0FF"
        val lineColorInt = Color.parseColor(routeLineColor)

        try {
            loadedMapStyle.addLayer(
                LineLayer(DIRECTIONS_LINE_LAYER_ID, DIRECTIONS_LINE_SOURCE_ID)
                    .withProperties(PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_MITER),
                        PropertyFactory.lineOpacity(.95f),
                        PropertyFactory.lineWidth(12f),
                        PropertyFactory.lineColor(lineColorInt)))
        }catch (exception: CannotAddLayerException){ exception.printStackTrace()}
    }

    /**
     * Resets excludeGetMarkers, so marker loading applies again once no route is drawn.
     */
    fun clearLine(){
        mapBoxMap?.style?.getLayer(DIRECTIONS_LINE_LAYER_ID)?.let {mapBoxMap?.style?.removeLayer(it) }
        currentRoute = null
        excludeGetMarkers = false
    }

    private fun betweenPointsCollection(fromLongitude: Double, fromLatitude: Double, toLongitude: Double, toLatitude: Double): FeatureCollection {
        return FeatureCollection.fromFeatures(featuresToList(fromLongitude, fromLatitude, toLongitude, toLatitude))
    }

    private fun featuresToList(fromLongitude: Double, fromLatitude: Double, toLongitude: Double, toLatitude: Double): List<Feature>{
        val coordinatesList = mutableListOf<Feature>()
        val fromPoint = Point.fromLngLat(fromLongitude, fromLatitude)
        coordinatesList.add(Feature.fromGeometry(fromPoint))
        val toPoint = Point.fromLngLat(toLongitude, toLatitude)
        coordinatesList.add(Feature.fromGeometry(toPoint))
        return coordinatesList
    }

    /**
     * stationIds, poisIds and mapCoordinatesList are lateinit, so calling this before they are set
     * throws.
     */
    fun reloadMarkers(){
        showHideHorizontalProgressBar(true)
        stationIds.clear()
        poisIds.clear()
        mapCoordinatesList.clear()
        removeMarkerStyle()
    }

    /**
     * A missing coordinate falls back to 0.0; a missing address part shows as "null" in placeName.
     */
    fun getStationCarmenFeature(station: StationDetails): CarmenFeature?{
        return try {
            val placeName = "${station.address?.city}, ${station.address?.street} ${station.address?.streetNumber}"
            CarmenFeature.builder()
                .text(getString(R.string.my_position))
                .geometry(Point.fromLngLat(station.coordinates?.longitude ?: 0.0, station.coordinates?.latitude ?: 0.0))
                .rawCenter(doubleArrayOf(station.coordinates?.longitude ?: 0.0, station.coordinates?.latitude ?: 0.0))
                .placeName(placeName)
                .id("${station.id}")
                .properties(JsonObject()).build()
        }catch (e: Exception){
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns null when no location is known or building the feature throws.
     */
    fun getMyPositionCarmenFeature(): CarmenFeature? {
        try {
            val lastKnownLocation = mapBoxMap?.locationComponent?.lastKnownLocation
            if (lastKnownLocation != null ){
                val placeName = getString(R.string.my_position)
                return CarmenFeature.builder()
                    .text(getString(R.string.my_position))
                    .geometry(Point.fromLngLat(lastKnownLocation.longitude, lastKnownLocation.latitude))
                    .placeName(placeName)
                    .rawCenter(doubleArrayOf(lastKnownLocation.longitude, lastKnownLocation.latitude))
                    .id("my-position")
                    .properties(JsonObject()).build()
            }
        }catch (e: Exception){
            e.printStackTrace()
            return null
        }
        return null
    }

    fun switchOriginAndDestination(){
        // Swaps the two values in one statement: also runs after the right side is read, so
        // selectedOrigin gets the old destination and selectedDestination the old origin.
        selectedOrigin = selectedDestination.also { selectedDestination = selectedOrigin }
    }

    fun calculateDirectionFromTo(fromLongitude: Double, fromLatitude: Double,fromAddress: String?, toLongitude: Double, toLatitude: Double, toAddress: String?) {
        showHideHorizontalProgressBar(true, LoadingBarMode.LoadingRoute)
        // Any open navigation sheet is closed before a new route is requested.
        navFragment?.also {
            it.dismiss()
        }
        val client: MapboxDirections? = setDirectionData(fromLongitude, fromLatitude, toLongitude, toLatitude)
        client?.enqueueCall(object : Callback<DirectionsResponse?> {
            override fun onFailure(call: Call<DirectionsResponse?>, t: Throwable) {
                showHideHorizontalProgressBar(false)
            }

            override fun onResponse(call: Call<DirectionsResponse?>, response: Response<DirectionsResponse?>) {
                showHideHorizontalProgressBar(false)
                if (response.isSuccessful && response.body() != null && context != null) {
                    // With no routes the method returns, and currentRoute keeps its previous
                    // value.
                    if (response.body()!!.routes().size < 1 ) {
                        return
                    }else {
                        currentRoute = response.body()!!.routes()[0]
                    }

                    try {
                        var source: GeoJsonSource? = null
                        mapBoxMap?.style?.also {
                            source = it.getSourceAs(DIRECTIONS_LINE_SOURCE_ID)
                            // The layer is added only once; clearLine removes it, so the next
                            // route adds it again.
                            if (it.getLayer(DIRECTIONS_LINE_LAYER_ID) == null) {
                                drawLineOnMap(it)
                            }
                        }


                        // If the style has no source with this id, the line and the camera fit are
                        // skipped, but the navigation sheet below is still shown.
                        if (source != null) {
                            // This puts the two endpoints into the source first; the call below
                            // overwrites them with the full route line.
                            source!!.setGeoJson(betweenPointsCollection(fromLongitude, fromLatitude, toLongitude, toLatitude))

                            // The route geometry is an encoded polyline at precision 6, so it must
                            // be decoded with PRECISION_6; this second setGeoJson replaces the
                            // two-point collection set just above, so only the route line stays in
                            // the source.
                            val polyLineString = LineString.fromPolyline(response.body()!!.routes()[0].geometry()!!, Constants.PRECISION_6)
                            source!!.setGeoJson(
                                Feature.fromGeometry(polyLineString)
                            )

                            // Reduce the route to fewer points before fitting the camera to it
                            val simplify = Simplify<Point>(arrayOf(), mapboxPointExtractor)
                            // A tolerance of 20.0 with high quality off keeps few points, and the
                            // bounds only need the overall extent, so a rough outline is enough
                            // for fitting the camera.
                            val linePoints = simplify.simplify(
                                polyLineString.coordinates().toTypedArray(),
                                20.0,
                                false
                            )
                            val latLngArrayList = mutableListOf<LatLng>()
                            for (geoPoint in linePoints) {
                                latLngArrayList.add(LatLng(geoPoint.latitude(), geoPoint.longitude()))
                            }

                            val latLngBounds = LatLngBounds.Builder()
                                .includes(latLngArrayList)
                                .build()
                            // The 100 pixel padding keeps the route ends away from the screen
                            // edges.
                            mapBoxMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100), BoundsAnimationCallback(this@MapFragment))
                        }

                        // This is the same first route stored in currentRoute above.
                        val route = response.body()!!.routes()[0]
                        // The route is stored before this check would skip it only if an address
                        // is null; without both addresses no sheet is opened.
                        if (context == null || fromAddress == null || toAddress == null) return
                        StaticMarkers.directionsRoute = route

                        navFragment = NavigationInfoFragment.newInstance(fromAddress, toAddress)
                        (navFragment as NavigationInfoFragment).setMapFragment(this@MapFragment)
                        (navFragment as NavigationInfoFragment).show((context as MainActivity).supportFragmentManager, "NavigationInfoFragment")
                        slideUpLoadingBar(to = 125)
                        slideUpLeftCard(to = 181)
                    }catch (ex: Exception){
                        ex.printStackTrace()
                    }
                }
            }
        })


    }

    enum class LoadingBarMode {
        LoadingMarker, LoadingStation, LoadingPoi, LoadingRoute
    }

    /**
     * Both callbacks do nothing; it only completes the bounds animation call.
     */
    private inner class BoundsAnimationCallback(val fragment: MapFragment): MapboxMap.CancelableCallback {
        override fun onFinish() { }
        override fun onCancel() { }
    }
}
