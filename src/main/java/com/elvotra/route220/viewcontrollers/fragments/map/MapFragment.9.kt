package com.elvotra.route220.viewcontrollers.fragments.map

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.mapbox.api.directions.v5.DirectionsCriteria
import com.mapbox.api.directions.v5.MapboxDirections
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.planner.WayPointObject
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.arrayIfNoNulls
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.openUrl
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerEmxFormActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import org.kodein.di.KodeinAware

class MapFragment : BaseFragment(), KodeinAware {

    var mapBoxMap: MapboxMap? = null

    private lateinit var broadcastReceiver: BroadcastReceiver

    var selectedOrigin: CarmenFeature? = null
    var selectedDestination: CarmenFeature? = null
    private var selectedStation: StationDetails? = null

    private val PLANNER_REQUEST_CODE = 1536

    enum class LoadingBarMode {
        LoadingMarker,
        LoadingStation,
        LoadingPoi,
        LoadingRoute
    }

    /*
    * MAPBOX DIRECTIONS REQUEST
    * */
    private fun setDirectionData(
        fromLongitude: Double,
        fromLatitude: Double,
        toLongitude: Double,
        toLatitude: Double,
    ): MapboxDirections {
        return MapboxDirections.builder()
            .origin(
                Point.fromLngLat(
                    fromLongitude,
                    fromLatitude
                )
            )
            .destination(
                Point.fromLngLat(
                    toLongitude,
                    toLatitude
                )
            )
            .profile(DirectionsCriteria.PROFILE_DRIVING)
            .voiceUnits(DirectionsCriteria.METRIC)
            .accessToken(requireContext().resources.getString(R.string.mapbox_access_token))
            .build()
    }

    /*
    * START GPS NAVIGATION
    * */
    private fun launchNavigation()
    {
        try{

            val locations = arrayIfNoNulls(arrayOf(selectedOrigin, selectedDestination))
            if (locations != null) {

                val origin = locations[0]
                val destination = locations[1]

                // Route to GPS navigation
                val uri = Uri.Builder()
                    .scheme("https")
                    .authority("www.google.com")
                    .appendPath("maps")
                    .appendPath("dir")
                    .appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("origin",  "${origin.center()?.latitude() ?: 0.0},${origin.center()?.longitude() ?: 0.0}")
                    .appendQueryParameter("destination",  "${destination.center()?.latitude() ?: 0.0},${destination.center()?.longitude() ?: 0.0}")

                val mapIntent = Intent(Intent.ACTION_VIEW, uri.build())
                startActivity(mapIntent)
            }
        }
        catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /*
    * SELECT GPS NAVIGATOR TYPE
    * */
    private fun openInNavigator() {
        val suppliers = arrayOf("Google Maps", "Waze")
        val negativeButtonClick = { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }

        if(context != null) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.nav_service_title)
                .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                    negativeButtonClick(dialog, which)
                }
                .setItems(suppliers) { dialog, which ->
                    when (which) {
                        0 -> openInGoogleMaps()
                        1 -> openInWaze()
                    }
                    dialog.dismiss()  // select and close popup
                }.show()
        }
    }

    /*
    * START GOOGLE MAPS NAVIGATION
    * */
    private fun openInGoogleMaps()
    {
        val locations = arrayIfNoNulls(arrayOf(selectedOrigin, selectedDestination))
        if (locations != null) {

            val origin = locations[0]
            val destination = locations[1]

            val geoPoints = arrayIfNoNulls(arrayOf(origin.center(), destination.center()))
            if (geoPoints != null) {

                val originLocation = geoPoints[0]
                val destinationLocation = geoPoints[1]

                try {
                    val uri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin=${originLocation.latitude()},${originLocation.longitude()}&destination=${destinationLocation.latitude()},${destinationLocation.longitude()}&travelmode=driving")
                    val i = Intent(Intent.ACTION_VIEW, uri)
                    i.setPackage("com.google.android.apps.maps")
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    val uri =
                        Uri.parse("market://details?id=com.google.android.apps.maps")
                    val unrestrictedStoreIntent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(unrestrictedStoreIntent)
                }
            }
        }
    }

    /*
    * START WAZE NAVIGATION
    * */
    private fun openInWaze()
    {
        val locations = arrayIfNoNulls(arrayOf(selectedOrigin, selectedDestination))
        if (locations != null) {

            val origin = locations[0]
            val destination = locations[1]

            val geoPoints = arrayIfNoNulls(arrayOf(origin.center(), destination.center()))
            if (geoPoints != null) {

                val originLocation = geoPoints[0]
                val destinationLocation = geoPoints[1]

                try {
                    val uri =
                        Uri.parse("https://www.waze.com/ul?ll=${destinationLocation.latitude()},${destinationLocation.longitude()}&navigate=yes&zoom=17")
                    val i = Intent(Intent.ACTION_VIEW, uri)
                    i.setPackage("com.waze")
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    val uri =
                        Uri.parse("market://details?id=com.waze")
                    val i = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(i)
                }
            }
        }
    }

    /*
    * ROUTE
    * */
    fun calculateDirectionRoute()
    {
        val locations = arrayIfNoNulls(arrayOf(selectedOrigin, selectedDestination))
        if (locations != null) {

            val origin = locations[0]
            val destination = locations[1]

            calculateDirectionFromTo(
                origin.center()?.longitude() ?: 0.0,
                origin.center()?.latitude() ?: 0.0,
                origin.placeName() ?: "",
                destination.center()?.longitude() ?: 0.0,
                destination.center()?.latitude() ?: 0.0,
                destination.placeName() ?: ""
            )
        }
    }

    fun openEvPlanTrip()
    {
        val locations = arrayIfNoNulls(arrayOf(selectedOrigin, selectedDestination))
        if (locations != null)
        {
            val origin = locations[0]
            val destination = locations[1]

            val oWaypoint = WayPointObject(origin.center(), origin.placeName())
            val dWaypoint = WayPointObject(destination.center(), destination.placeName())

            var oJson: String? = null
            var dJson: String? = null

            try {
                oJson = Gson().toJson(oWaypoint, WayPointObject::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                dJson = Gson().toJson(dWaypoint, WayPointObject::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val intent = Intent(activity, PlannerEmxFormActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                mapBoxMap?.let { mapBox ->
                    mapBox.locationComponent?.let { locationComponent ->
                        locationComponent.lastKnownLocation?.let { lastKnownLocation ->
                            intent.putExtra("lat", lastKnownLocation.latitude)
                            intent.putExtra("lon", lastKnownLocation.longitude)
                        }
                    }
                }

                oJson?.let { intent.putExtra("origin", it) }
                dJson?.let { intent.putExtra("destination", it) }

                startActivityForResult(intent, PLANNER_REQUEST_CODE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /*
    * ROUTE AND COUPON BROADCAST RECEIVER
    * */
    private fun initBroadcastReceiver() {

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                if(context == null) return

                if((intent != null) && (intent.action != null)) {

                    if((intent.action) == "route") {

                        // OPEN GPS NAVIGATOR SELECTION
                        if(intent.getStringExtra("launchRoute") != null) {
                            openInNavigator()
                            intent.removeExtra("launchRoute")
                            return
                        }

                        // SHOW CURRENT POSITION ON MAP
                        if(intent.getStringExtra("location") != null) {
                            mapBoxMap?.style?.let { showLocation(it) }
                            intent.removeExtra("location")
                            return
                        }

                        // INITIAL ROUTE PLAN FROM CURRENT POSITION TO SELECTED STATION
                        selectedStation?.let { station ->
                            selectedOrigin = getMyPositionCarmenFeature()
                            selectedDestination = getStationCarmenFeature(station)

                            val locations = arrayIfNoNulls(arrayOf(selectedOrigin, selectedDestination))
                            if (locations != null) {
                                calculateDirectionFromTo(
                                    locations[0].center()?.longitude() ?: 0.0,
                                    locations[0].center()?.latitude() ?: 0.0,
                                    locations[0].placeName() ?: "",
                                    locations[1].center()?.longitude() ?: 0.0,
                                    locations[1].center()?.latitude() ?: 0.0,
                                    locations[1].placeName() ?: ""
                                )
                            }
                        }
                    }

                    if((intent.action) == "code") {
                        val couponLink: String? = intent.getStringExtra("coupon")
                        if (!couponLink.isNullOrEmpty()) {
                            openUrl(requireContext(), couponLink)
                        }
                    }
                }
            }
        }

        val routeIntent = IntentFilter("route")
        val codeIntent = IntentFilter("code")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(broadcastReceiver, routeIntent, Context.RECEIVER_NOT_EXPORTED)
                requireContext().registerReceiver(broadcastReceiver, codeIntent, Context.RECEIVER_NOT_EXPORTED)
            } else {
                requireContext().registerReceiver(broadcastReceiver, routeIntent)
                requireContext().registerReceiver(broadcastReceiver, codeIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /*
    * LOADING PROGRESS CARD
    * */
    private fun showHideHorizontalProgressBar(show: Boolean, mode: LoadingBarMode = LoadingBarMode.LoadingMarker) {

        if(requireView().findViewById<CardView>(R.id.loadingBar) != null) {
            activity?.runOnUiThread {
                if (show) {
                    when(mode) {
                        LoadingBarMode.LoadingMarker -> requireView().findViewById<TextView>(R.id.loading_text).text = getString(R.string.loading_stations)
                        LoadingBarMode.LoadingStation -> requireView().findViewById<TextView>(R.id.loading_text).text = getString(R.string.loading_station)
                        LoadingBarMode.LoadingPoi -> requireView().findViewById<TextView>(R.id.loading_text).text = getString(R.string.loading_poi)
                        LoadingBarMode.LoadingRoute -> requireView().findViewById<TextView>(R.id.loading_text).text = getString(R.string.loading_route)
                    }
                    requireView().findViewById<CardView>(R.id.loadingBar).visibility = View.VISIBLE
                }
                else {
                    requireView().findViewById<CardView>(R.id.loadingBar).visibility = View.GONE
                }
            }
        }
    }

    /*
    * SET LOGO BY USER CUSTOMIZATION TYPE
    * */
    private fun setLogo() {
        getSelectedUser(requireContext())?.let { user ->

            when(user.customizationType) {
                CustomizationType.MOBILIZE.value -> {
                    requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_logo_text_mobilize)
                }
                CustomizationType.LEASEPLAN.value -> {
                    requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_logo_text_leaseplan)
                }
                CustomizationType.PARKINGPLUS.value -> {
                    requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_logo_text_parking)
                }
                else -> {}
            }
        }
    }

    /*
    * FORWARD LIFECYCLE TO MAPVIEW
    * */
    override fun onStart() {
        super.onStart()
        if (requireView().findViewById<MapView>(R.id.mapView) != null) requireView().findViewById<MapView>(R.id.mapView).onStart()
        mapBoxMap?.locationComponent?.onStart()
    }
    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        if (requireView().findViewById<MapView>(R.id.mapView) != null) requireView().findViewById<MapView>(R.id.mapView).onDestroy()
    }
    override fun onResume() {
        super.onResume()
        if (requireView().findViewById<MapView>(R.id.mapView) != null) requireView().findViewById<MapView>(R.id.mapView).onResume()
    }
    override fun onPause() {
        super.onPause()
        if (requireView().findViewById<MapView>(R.id.mapView) != null) requireView().findViewById<MapView>(R.id.mapView).onPause()
    }
    override fun onStop() {
        super.onStop()
        if (requireView().findViewById<MapView>(R.id.mapView) != null) requireView().findViewById<MapView>(R.id.mapView).onStop()
        mapBoxMap?.locationComponent?.onStop()
    }
    override fun onLowMemory() {
        super.onLowMemory()
        if (requireView().findViewById<MapView>(R.id.mapView) != null) requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }
}
