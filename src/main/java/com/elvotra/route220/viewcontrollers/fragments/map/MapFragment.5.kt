package com.elvotra.route220.viewcontrollers.fragments.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.message
import com.afollestad.materialdialogs.negativeButton
import com.afollestad.materialdialogs.positiveButton
import com.afollestad.materialdialogs.title
import com.google.gson.Gson
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.geojson.BoundingBox
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.planner.BeNomadPlannerResponse
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerEmxFormActivity
import com.elvotra.route220.viewcontrollers.activities.search.SearchActivity
import com.elvotra.route220.viewcontrollers.activities.user.AmenitiesActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.PlaceNameFragment
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware

class MapFragment : BaseFragment(), KodeinAware {

    var mapBoxMap: MapboxMap? = null
    private val AUTOCOMPLETE_REQUEST_CODE_ORIGIN: Int
    private val AUTOCOMPLETE_REQUEST_CODE_DESTINATION: Int
    private val AUTOCOMPLETE_REQUEST_CODE_SEARCH: Int
    private val FILTERS_REQUEST_CODE: Int
    private val PLANNER_REQUEST_CODE: Int

    private var selectedOrigin: CarmenFeature? = null
    private var selectedDestination: CarmenFeature? = null

    companion object {
        @JvmStatic
        fun newInstance(param1: String): MapFragment {
            val fragment = MapFragment()
            val args = Bundle()
            args.putString(fragment.SELECTED_TAB, param1)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK &&
            (requestCode == AUTOCOMPLETE_REQUEST_CODE_DESTINATION ||
                requestCode == AUTOCOMPLETE_REQUEST_CODE_ORIGIN ||
                requestCode == AUTOCOMPLETE_REQUEST_CODE_SEARCH)) {

            // Retrieve selected location's CarmenFeature
            val selectedCarmenFeature = PlaceAutocomplete.getPlace(data)

            hideSoftKeyboard(activity)

            // PlaceAutocomplete.getPlace is called on data before this null check, so a result
            // without a centre is dropped only after parsing; nothing below runs when the fragment
            // has lost its context.
            if (selectedCarmenFeature.center() == null || context == null) return

            // Rule.SEARCH
            if (requestCode == AUTOCOMPLETE_REQUEST_CODE_SEARCH) {
                val bBox: BoundingBox? = selectedCarmenFeature.bbox()
                if (bBox != null && mapBoxMap != null) {
                    val callback: MapboxMap.CancelableCallback = object : MapboxMap.CancelableCallback {
                        override fun onCancel() {
                            getViewModelData()
                        }
                        override fun onFinish() {
                            getViewModelData()
                        }
                    }

                    // Both callbacks reload view-model data, so markers refresh even when the
                    // animation is cancelled by a user gesture; the 20 is the padding around the
                    // bounding box.
                    mapBoxMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(bBox.north(), bBox.east(), bBox.south(), bBox.west(),), 20),
                        callback
                    )
                }
                else {
                    // Without a bounding box, or before the map is ready, the camera is centred on
                    // the point instead, and only a finished animation reloads data.
                    selectedCarmenFeature.center()?.let { placeSelected(it.latitude(), it.longitude()) }
                }

                // The bottom sheet is shown only when the feature has a place name; the name
                // doubles as the Location provider string.
                selectedCarmenFeature.placeName()?.let { name ->
                    val location = Location(name)
                    selectedCarmenFeature.center()?.apply {
                        location.latitude = latitude()
                        location.longitude = longitude()
                    }
                    val dist = calculateDistance(location)
                    launchBottomSheetPlaceSelected(dist, selectedCarmenFeature)
                }

                // A search result is stored as the destination, so a later route calculation
                // starts from it; getViewModelData runs here as well as in the camera callbacks,
                // so it may run more than once per search.
                selectedDestination = selectedCarmenFeature
                getViewModelData()
            }
            else if (requestCode == AUTOCOMPLETE_REQUEST_CODE_DESTINATION) {
                selectedDestination = selectedCarmenFeature
                calculateDirectionRoute()
            }
            else if (requestCode == AUTOCOMPLETE_REQUEST_CODE_ORIGIN) {
                selectedOrigin = selectedCarmenFeature
                calculateDirectionRoute()
            }
        }

        // Filters reload markers whatever the result code, so a cancelled filters screen still
        // refreshes.
        if (requestCode == FILTERS_REQUEST_CODE) {
            reloadMarkers()
        }

        if (requestCode == PLANNER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A missing extra becomes "{}", which parses to an object with null fields, so the
            // sheet and route calls below must cope with empty data.
            val jsonResponse = data?.getStringExtra("BenomadResponse") ?: "{}"
            try {
                val gson = Gson()
                val breponse = gson.fromJson(jsonResponse, BeNomadPlannerResponse::class.java)
                showPlannerBottomSheet(jsonResponse)
                showRouteOnMap(breponse)
                // The error dialog shows only when logTag is present and empty; a null logTag
                // shows nothing.
                if (breponse.logTag?.isEmpty() == true) {
                    MaterialDialog(requireContext())
                        .title(R.string.plan_error_tit)
                        .message(R.string.plan_error_desc)
                        .positiveButton(R.string.ok).show()
                }
            }
            catch (e: Exception) {
                // A malformed response is logged and the sheet and route are skipped silently.
                e.printStackTrace()
            }
        }
    }

    /**
     * Re-enables the view after 300 ms, so taps landing in that window are ignored.
     */
    private fun preventDoubleClicks(view: View) {
        view.isEnabled = false
        view.postDelayed({ view.isEnabled = true }, 300L)
    }

    private fun onAdvancedButtonClick(fragment: MapFragment, it: View) {
        val user = getSelectedUser(fragment.requireContext())
        if (user == null) {
            MaterialDialog(fragment.requireContext())
                .title(R.string.alert_login_register_title)
                .message(R.string.alert_login_register_desc)
                .negativeButton(R.string.ok)
                .positiveButton(R.string.login_now) { _ ->
                    fragment.openLoginActivity()
                }.show()
        }
        else {
            // Users without advanced functions are sent to the amenities list; others get the
            // location component in GPS render mode.
            if (!user.showAdvancedFunction()) {
                try {
                    val amenitiesListIntent = Intent(fragment.activity, AmenitiesActivity::class.java)
                    amenitiesListIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    fragment.startActivity(amenitiesListIntent)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else {
                fragment.updateLocationComponent(RenderMode.GPS)
            }
        }
    }

    /**
     * Same login and advanced-function gate as onAdvancedButtonClick; only the advanced branch
     * differs.
     */
    private fun onPlannerButtonClick(fragment: MapFragment, it: View) {
        val user = getSelectedUser(fragment.requireContext())
        if (user == null) {
            MaterialDialog(fragment.requireContext())
                .title(R.string.alert_login_register_title)
                .message(R.string.alert_login_register_desc)
                .negativeButton(R.string.ok)
                .positiveButton(R.string.login_now) { _ ->
                    fragment.openLoginActivity()
                }.show()
        }
        else {
            if (!user.showAdvancedFunction()) {
                try {
                    val amenitiesListIntent = Intent(fragment.activity, AmenitiesActivity::class.java)
                    amenitiesListIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    fragment.startActivity(amenitiesListIntent)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else {
                try {
                    val plannerIntent = Intent(fragment.activity, PlannerEmxFormActivity::class.java)
                    plannerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    // Coordinates are sent only when a last known location exists; otherwise the
                    // planner starts without "lat" and "lon" extras.
                    fragment.mapBoxMap?.locationComponent?.lastKnownLocation?.let { loc ->
                        plannerIntent.putExtra("lat", loc.latitude)
                        plannerIntent.putExtra("lon", loc.longitude)
                    }
                    // Launched for a result so the response comes back to onActivityResult under
                    // PLANNER_REQUEST_CODE.
                    fragment.startActivityForResult(plannerIntent, fragment.PLANNER_REQUEST_CODE)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    enum class SearchPlaceModeType {
        FreeMode,
        From,
        To
    }

    fun hideSoftKeyboard(activity: FragmentActivity?) {
        // Returns early when nothing has focus, since there is no window token to hide the
        // keyboard from.
        if (activity == null || activity.currentFocus == null) return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }

    fun launchSearchMapBoxFragment(mode: SearchPlaceModeType = SearchPlaceModeType.FreeMode) {
        try {
            var reqCode = AUTOCOMPLETE_REQUEST_CODE_SEARCH
            var injectedItem: CarmenFeature? = null

            // Rule.PLANNER
            if (mode == SearchPlaceModeType.From) {
                // In From and To modes the current position is injected as a selectable result;
                // FreeMode keeps the search request code and injects nothing.
                injectedItem = getMyPositionCarmenFeature()
                reqCode = AUTOCOMPLETE_REQUEST_CODE_ORIGIN
            }
            else if (mode == SearchPlaceModeType.To) {
                injectedItem = getMyPositionCarmenFeature()
                reqCode = AUTOCOMPLETE_REQUEST_CODE_DESTINATION
            }

            val innerOption = PlaceOptions.builder()
                .toolbarColor(ContextCompat.getColor(requireContext(), R.color.white))
                .statusbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))
                .backgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground))
                .limit(10)
                .geocodingTypes("locality", "address", "place")

            if (injectedItem != null) {
                innerOption.addInjectedFeature(injectedItem)
            }

            val options = innerOption.build(PlaceOptions.MODE_FULLSCREEN)

            val searchIntent = Intent(requireContext(), SearchActivity::class.java)
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // These extra keys are the ones the places plugin reads, so SearchActivity gets the
            // token and options under the names it expects.
            searchIntent.putExtra("com.mapbox.mapboxsdk.plugins.places.accessToken", resources.getString(R.string.mapbox_access_token))
            searchIntent.putExtra("com.mapbox.mapboxsdk.plugins.places.placeOptions", options)
            startActivityForResult(searchIntent, reqCode)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Distance in kilometres from the last known position, 0 when it is unknown
    private fun calculateDistance(location: Location): Int {
        val pos: Location? = mapBoxMap?.locationComponent?.lastKnownLocation
        if (pos != null) {
            // distanceTo returns metres; integer division truncates, so 1999 m gives 1 km and
            // anything under 1000 m gives 0, the same as an unknown position.
            return (pos.distanceTo(location) / 1000).toInt()
        }
        return 0
    }

    fun placeSelected(latitude: Double, longitude: Double) {
        try {
            val latLng = LatLng(latitude, longitude)
            val callback: MapboxMap.CancelableCallback = object : MapboxMap.CancelableCallback {
                override fun onCancel() {
                }
                override fun onFinish() {
                    getViewModelData()
                }
            }

            // Zoom 15 is fixed; data reloads only on finish, not on cancel, unlike the search
            // bounding-box path.
            mapBoxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0), callback)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun launchBottomSheetPlaceSelected(dist: Int, selectedCarmenFeature: CarmenFeature) {
        val sheet = PlaceNameFragment()
        sheet.setMapFragment(this)
        sheet.setCarmenFeature(selectedCarmenFeature)
        sheet.setDist(dist)
        // The cast assumes the host is MainActivity and throws otherwise.
        sheet.show((context as MainActivity).supportFragmentManager, "PlaceNameFragment")
        slideUpLoadingBar(20)
    }

    private fun getStyle(): Style.Builder {
        // Light style is the default, which also covers an undefined night mode or a missing
        // context.
        var sStyle = Style.Builder().fromUri("mapbox://styles/map-account/light-style")
        // Masking uiMode keeps only the night bits so the when can match them.
        val currentNightMode = context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                // Night mode is not active, we're using the light theme
                sStyle = Style.Builder().fromUri("mapbox://styles/map-account/light-style")
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                // Night mode is active, we're using dark theme
                sStyle = Style.Builder().fromUri("mapbox://styles/map-account/dark-style")
            }
        }
        return sStyle
    }

    private fun initMap() {
        val mapView = requireView().findViewById<MapView>(R.id.mapView)

        mapView.getMapAsync {
            mapBoxMap = it
            mapBoxMap?.uiSettings?.isCompassEnabled = true
            // Margins are converted with getPx so the compass sits below a 70-unit top inset on
            // every screen density.
            mapBoxMap?.uiSettings?.setCompassMargins(0, 70.getPx(), 15.getPx(), 0)
            mapBoxMap?.uiSettings?.isLogoEnabled = false
            mapBoxMap?.uiSettings?.isAttributionEnabled = false
            mapBoxMap?.setStyle(getStyle()) { style ->
                showLocation(style)
                getMyLocation()
                // The map view is hidden once the style loads and the work in initMapCoroutine
                // continues off the main thread; that coroutine is not tied to the fragment
                // lifecycle.
                requireView().findViewById<MapView>(R.id.mapView).visibility = View.GONE
                GlobalScope.launch {
                    initMapCoroutine(this@MapFragment)
                }
            }

            // Map listeners
            mapBoxMap?.addOnMapClickListener { point ->
                handleMapClick(this, point)
            }

            mapBoxMap?.addOnCameraIdleListener {
                handleCameraIdle(this)
            }

            mapBoxMap?.addOnCameraMoveListener {
                handleCameraMove(this)
            }
        }
    }
}
