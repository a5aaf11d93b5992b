package com.elvotra.route220.viewcontrollers.fragments.map

import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.afollestad.materialdialogs.MaterialDialog
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.GsonBuilder
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.station.StationDetailsRequest
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.station.StationDetailsRepositoryImpl
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.getThemeColor
import com.elvotra.route220.util.parseErrorBodyDesc
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.station.StationDetailsFragment
import com.elvotra.route220.viewcontrollers.fragments.map.station.StationViewModel
import org.kodein.di.KodeinAware
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class MapFragment : BaseFragment(), KodeinAware {

    // component's variable
    private enum class LoadingBarMode {
        LoadingMarker,
        LoadingStation,
        LoadingPoi,
        LoadingRoute
    }
    private var stationViewModel: StationViewModel? = null
    private var stationDetailsCall: Call<StationDetailsResponse>? = null
    private var detailsFragment: SuperBottomSheetFragment? = null
    private var isStationDetailsOpened = false
    var mapBoxMap: MapboxMap? = null
    private var selectedStation: StationDetails? = null
    var mapCoordinatesList: MutableList<Feature> = ArrayList()

    companion object {
        @JvmStatic
        fun newInstance(param1: String) =
            MapFragment().apply {
                arguments = Bundle().apply {
                    putString(SELECTED_TAB, param1)
                }
            }
    }


    fun getStationDetails(
        payloadRequest: PayloadRequest,
        fromDeepLink: Boolean = false
    ) {

        showHideHorizontalProgressBar(true, LoadingBarMode.LoadingStation)

        stationViewModel = StationViewModel(stationDetailsRepository = StationDetailsRepositoryImpl(
            api = ApiService(
                context = requireContext()
            )
        ))
        stationDetailsCall = stationViewModel?.getStationDetails(payloadRequest = payloadRequest)

        // Safe to force-unwrap here: stationViewModel was assigned on the line above, and
        // getStationDetails on it returns the call that is enqueued.
        stationDetailsCall!!.enqueue(object : Callback<StationDetailsResponse> {
            // A network failure only clears the progress bar and refreshes the image selection. No
            // dialog is shown and isStationDetailsOpened stays unchanged.
            override fun onFailure(call: Call<StationDetailsResponse>, t: Throwable) {
                showHideHorizontalProgressBar(false)
                refreshImageSelection()
            }

            override fun onResponse(
                call: Call<StationDetailsResponse>,
                response: Response<StationDetailsResponse>
            ) {
                showHideHorizontalProgressBar(false)

                // A missing body, or a fragment that is no longer attached, ends the callback
                // early. The dialog is still shown when an error body exists, so a failed request
                // is reported even after detaching.
                if (response.body() == null || !isAdded || context == null) {
                    if (response.errorBody() != null) {
                        // The error body is read only once: string() consumes the stream, so both
                        // parse calls get the same JSON text.
                        val errorBodyJson = response.errorBody()!!.string()
                        showWarningDialog(
                            parseErrorBodyTitle(errorBodyJson = errorBodyJson)
                                ?: "",
                            parseErrorBodyDesc(errorBodyJson = errorBodyJson)
                                ?: ""
                        )
                    }
                    return

                }

                if (response.isSuccessful) {

                    try {
                        // Throws if payload is null. The surrounding catch swallows that case, so
                        // no sheet opens, the loading bar stays where it is, and
                        // isStationDetailsOpened is not set.
                        selectedStation = response.body()!!.payload!!
                        // The whole response, not just the payload, is serialized for the details
                        // sheet to parse.
                        val stationDetailJson = GsonBuilder().create().toJson(response.body())
                        // Any earlier sheet is dismissed before the reference is replaced, so only
                        // one details sheet is tracked at a time.
                        detailsFragment?.dismiss()
                        detailsFragment =
                            StationDetailsFragment.newInstance(
                                (selectedStation!!.id),
                                stationDetailJson,
                                fromHistory = false
                            ) as SuperBottomSheetFragment
                        (detailsFragment as StationDetailsFragment).setMapFragment(this@MapFragment)

                        (detailsFragment as StationDetailsFragment).show(
                            (context as MainActivity).supportFragmentManager,
                            "StationDetailsFragment"
                        )
                        // Raises the loading bar to 185 dp, to clear the bottom sheet that was
                        // just shown.
                        slideUpLoadingBar(185)
                        isStationDetailsOpened = true
                        // Only deep-link opens move the camera, since a station tapped on the map
                        // is already in view. A missing coordinate falls back to 0.0.
                        if (fromDeepLink) {
                            mapBoxMap?.moveCamera(
                                CameraUpdateFactory.newCameraPosition(
                                    CameraPosition.Builder()
                                        .target(
                                            LatLng(
                                                selectedStation?.coordinates?.latitude ?: 0.0,
                                                selectedStation?.coordinates?.longitude ?: 0.0
                                            )
                                        )
                                        .zoom(17.0)
                                        .build()
                                )
                            )
                        }
                    } catch (e: Exception) {
                        // Any failure while building or showing the sheet is only logged; the user
                        // sees nothing.
                        e.printStackTrace()
                    }
                } else {
                    if (response.errorBody() != null) {
                        val errorBodyJson = response.errorBody()!!.string()
                        showWarningDialog(
                            parseErrorBodyTitle(errorBodyJson = errorBodyJson)
                                ?: "",
                            parseErrorBodyDesc(errorBodyJson = errorBodyJson)
                                ?: ""
                        )
                    }
                }
            }
        })
    }

    /**
     * Values are in dp and converted with getPx. All four slide animations share a 400 ms
     * AnticipateInterpolator, so the cards move in step.
     */
    fun slideUpLoadingBar(to: Int) {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.loadingBar))
            .bottomMargin(getPx(to))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    /**
     * 15 dp is the resting bottom margin of the loading bar.
     */
    fun slideDownLoadingBar() {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.loadingBar))
            .bottomMargin(getPx(15))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    fun slideUpLeftCard(to: Int) {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.leftCard))
            .bottomMargin(getPx(to))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    /**
     * 20 dp is the resting bottom margin of the left card.
     */
    fun slideDownLeftCard() {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.leftCard))
            .bottomMargin(getPx(20))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    /**
     * The method name is sent as a string inside the payload. Language is the device locale's
     * two-letter code, for example "en".
     */
    fun setStationDetailsPayloadRequest(stationId: Int): PayloadRequest {
        return PayloadRequest(
            language = Locale.getDefault().language,
            method = "getStationDetail",
            params = setStationDetailsRequest(stationId)
        )
    }

    fun setPoiDetailsPayloadRequest(poiId: Int): PayloadRequest {
        return PayloadRequest(
            language = Locale.getDefault().language,
            method = "getPoiDetail",
            params = setPoiDetailsRequest(poiId)
        )
    }

    private fun setStationDetailsRequest(stationId: Int): StationDetailsRequest {
        return StationDetailsRequest(
            stationId = stationId
        )
    }

    /**
     * POI requests reuse StationDetailsRequest, with the POI id placed in the stationId field.
     * Only the method name in the payload tells the two kinds apart.
     */
    private fun setPoiDetailsRequest(poiId: Int): StationDetailsRequest {
        return StationDetailsRequest(
            stationId = poiId
        )
    }

    // location
    private fun showLocation(style: Style) {
        // Returns early with no map, no context or no location permission. Activation needs all
        // three.
        if (mapBoxMap == null || context == null || !PermissionsManager.areLocationPermissionsGranted(
                context
            )
        ) return

        mapBoxMap?.let {

            val locationComponent: LocationComponent = it.locationComponent

            val locationCompOpt: LocationComponentOptions = locationComponentOptions()
            locationComponent.activateLocationComponent(
                locationComponentOptionsActivate(locationCompOpt, style)
            )

            locationComponent.isLocationComponentEnabled = true
            locationComponent.cameraMode = CameraMode.TRACKING_GPS
            locationComponent.renderMode = RenderMode.NORMAL
            // The camera mode is set again through the map's component reference, after the render
            // mode is applied.
            it.locationComponent.cameraMode = CameraMode.TRACKING_GPS

        }
    }

    /**
     * Does nothing until a last known location exists. Zoom 14 is used here, while deep-linked
     * stations use 17.
     */
    internal fun centermap() {
        try {
            val location: Location? = mapBoxMap?.locationComponent?.lastKnownLocation
            if (location != null) {
                // The camera move and data refresh are posted to the UI thread, so this is safe to
                // call from background callbacks.
                activity?.runOnUiThread {

                    mapBoxMap?.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                .target(
                                    LatLng(
                                        location.latitude,
                                        location.longitude
                                    )
                                )
                                .zoom(14.0)
                                .build()
                        ))

                    if(mapBoxMap != null) {
                        getViewModelData()
                    }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    private fun locationComponentOptionsActivate(
        locationComponentOptions: LocationComponentOptions,
        style: Style
    ): LocationComponentActivationOptions {
        return LocationComponentActivationOptions.builder(requireContext(), style)
            .locationComponentOptions(locationComponentOptions)
            .build()
    }

    private fun locationComponentOptions(): LocationComponentOptions {
        return LocationComponentOptions.builder(requireContext())
            .build()
    }

    // Location
    private fun setLocationComponent(renderMode: Int) {

        // Cycle order with a selected user: COMPASS → GPS → NORMAL → COMPASS. Without a user, GPS
        // is skipped, so COMPASS and GPS both go to NORMAL.
        if (getSelectedUser(requireContext()) == null) {

            // Without a selected user, switching into GPS mode asks to log in
            when (renderMode) {
                // Without a user, leaving GPS mode shows the login prompt. Choosing "login now"
                // switches the bottom navigation to the profiles tab.
                RenderMode.GPS -> {
                    MaterialDialog(requireContext())
                        .title(R.string.alert_login_register_title)
                        .message(R.string.alert_login_register_desc)
                        .negativeButton(R.string.ok)
                        .positiveButton(R.string.login_now) {
                            (context as MainActivity).findViewById<BottomNavigationView>(
                                R.id.bottomNavView
                            )
                                .selectedItemId = R.id.profilesFragment
                        }.show()
                }
            }

            when (renderMode) {
                RenderMode.COMPASS -> {
                    updateLocationComponent(RenderMode.NORMAL)
                }

                RenderMode.GPS -> {
                    updateLocationComponent(RenderMode.NORMAL)
                }

                RenderMode.NORMAL -> {
                    updateLocationComponent(RenderMode.COMPASS)
                }
            }
        } else {

            when (renderMode) {
                RenderMode.COMPASS -> {
                    updateLocationComponent(RenderMode.GPS)
                }

                RenderMode.GPS -> {
                    updateLocationComponent(RenderMode.NORMAL)
                }

                RenderMode.NORMAL -> {
                    updateLocationComponent(RenderMode.COMPASS)
                }
            }
        }

    }

    /**
     * The arrow rotation marks the current mode: 15° for compass and -45° otherwise. GPS is tinted
     * with available_color, normal with colorPrimary.
     */
    private fun locationArrowStatus(renderMode: Int) {

        when (renderMode) {
            RenderMode.COMPASS -> {
                requireView().findViewById<ImageView>(R.id.location).rotation = 15F
            }

            RenderMode.NORMAL -> {

                requireView().findViewById<ImageView>(R.id.location).rotation = -45F
                requireView().findViewById<ImageView>(R.id.location)
                    .setColorFilter(requireContext().getThemeColor(R.color.colorPrimary))
                requireView().findViewById<CardView>(R.id.plusMinusCard).visibility = View.GONE

                // Returns to zoom 15 with no tilt. The marker list is cleared and the adapter
                // notified before it is hidden, so stale markers do not linger.
                cameraPosition(15.0, 0.0)

                mapCoordinatesList.clear()
                notifyMarkersAdapter()
                hideMarkersAdapter()

            }

            RenderMode.GPS -> {

                requireView().findViewById<ImageView>(R.id.location).rotation = -45F
                requireView().findViewById<ImageView>(R.id.location)
                    .setColorFilter(requireContext().getThemeColor(R.color.available_color))
                requireView().findViewById<CardView>(R.id.plusMinusCard).visibility = View.VISIBLE

                // GPS mode tilts the camera to 65° at zoom 15, shows the zoom controls and
                // rebuilds the marker adapter.
                cameraPosition(15.0, 65.0)

                initMapmarkersAdapter()
            }
        }

    }

    /**
     * The render mode is applied first, then the camera tracking, then the UI arrow. Any other int
     * leaves all three unchanged. Without a map nothing happens.
     */
    private fun updateLocationComponent(renderMode: Int) {

        mapBoxMap?.let {

            when (renderMode) {
                RenderMode.GPS -> it.locationComponent.renderMode = RenderMode.GPS
                RenderMode.COMPASS -> it.locationComponent.renderMode = RenderMode.COMPASS
                RenderMode.NORMAL -> it.locationComponent.renderMode = RenderMode.NORMAL
            }

            cameraTrackingMode(renderMode)
            locationArrowStatus(renderMode)
        }
    }

    /**
     * Each render mode maps to a camera mode: COMPASS tracks the bearing, GPS tracks movement, and
     * NORMAL stops tracking.
     */
    private fun cameraTrackingMode(renderMode: Int) {
        mapBoxMap?.let {

            when (renderMode) {
                RenderMode.COMPASS -> it.locationComponent.cameraMode = CameraMode.TRACKING_COMPASS
                RenderMode.GPS -> it.locationComponent.cameraMode = CameraMode.TRACKING_GPS
                RenderMode.NORMAL -> it.locationComponent.cameraMode = CameraMode.NONE
            }
        }
    }


}
