package com.elvotra.route220.viewcontrollers.fragments.map

import android.graphics.Bitmap
import android.os.Bundle
import com.afollestad.materialdialogs.MaterialDialog
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.elvotra.route220.R
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.responses.poi.PoiDetails
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.poi.PoiDetailsRepositoryImpl
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseErrorBodyDesc
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.util.removeUserInfo
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.poi.PoiDetailsFragment
import com.elvotra.route220.viewcontrollers.fragments.map.poi.PoiViewModel
import org.kodein.di.KodeinAware
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MapFragment : BaseFragment(), KodeinAware {
    private lateinit var poiViewModel: PoiViewModel

    internal var mapBoxMap: MapboxMap? = null
    internal enum class LoadingBarMode {
        LoadingMarker,
        LoadingStation,
        LoadingPoi,
        LoadingRoute,
    }

    private var canMakeRequest = false

    private var stationDetailsCall: Call<StationDetailsResponse>? = null

    private var poiDetailsCall: Call<PoiDetailsResponse>? = null

    private var selectedPoi: PoiDetails? = null


    private var selectedBitmapId: String? = null

    private lateinit var images: MutableMap<String, Bitmap>

    private var nonSelectedBitmap: Bitmap? = null

    private var detailsFragment: SuperBottomSheetFragment? = null

    private var isStationDetailsOpened: Boolean = false

    companion object {
        @JvmStatic
        fun newInstance(param1: String): MapFragment {
            val fragment = MapFragment()
            val bundle = Bundle()
            bundle.putString(fragment.SELECTED_TAB, param1)
            fragment.arguments = bundle
            return fragment
        }
    }
    private fun onMapClick(latLng: LatLng): Boolean {
        if (isAdded) {
            context
        }

        try {
            val screenPoint =
                mapBoxMap!!.projection.toScreenLocation(latLng)
            // Only the topmost rendered feature of "map-data-layer" at the tapped point is used; a
            // tap on empty map does nothing.
            val features: List<Feature> = mapBoxMap!!.queryRenderedFeatures(screenPoint, "map-data-layer")
            if (features.isNotEmpty()) {
                // The "id" property doubles as the image key and, through toInt(), as the request
                // id; a non-numeric id throws and is swallowed by the outer catch.
                val stationId: String = features[0].getStringProperty("id")
                // The unselected icon is saved before any request so a failed load can restore it.
                getNonSelectedBitmap(stationId)

                features[0].hasNonNullValueForProperty("url")

                // Guests are asked to log in before any details are loaded
                if (requireContext().getSelectedUser() == null) {
                    MaterialDialog(requireContext()).show {
                        title(R.string.alert_login_register_title)
                        message(R.string.alert_login_register_desc)
                        negativeButton(R.string.ok)
                        positiveButton(R.string.login_now, click = object : (MaterialDialog) -> Unit {
                            override fun invoke(p1: MaterialDialog) {
                            }
                        })
                        // Only stations offer a way to continue without an account; a guest
                        // tapping a POI gets just the login prompt.
                        if (features[0].getStringProperty("type") == "STATION") {
                            positiveButton(R.string.Start_without_registration, click = object :
                                (MaterialDialog) -> Unit {
                                override fun invoke(p1: MaterialDialog) {
                                    getStationDetails(setStationDetailsPayloadRequest(stationId.toInt()))
                                }
                            })
                        }
                    }
                } else {
                    when (features[0].getStringProperty("type")) {
                        "STATION" -> {
                            // A pending request of the same kind is cancelled first so a slower
                            // earlier reply cannot overwrite the details of the newer tap.
                            stationDetailsCall?.let{
                                if (!it.isCanceled ) {
                                    it.cancel()
                                }
                            }
                            getStationDetails(setStationDetailsPayloadRequest(stationId.toInt()) )
                        }
                        "POI" -> {
                            poiDetailsCall?.let{
                                if (!it.isCanceled ) {
                                    it.cancel()
                                }
                            }
                            getPoiDetails(setPoiDetailsPayloadRequest(stationId.toInt()))
                        }
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Always reports the click as consumed, including when the lookup failed.
        return true
    }

    private fun requestDataIfAllowed() {
        // The flag makes this a one-shot: it is cleared after fetching, so repeated calls do
        // nothing until canMakeRequest is set true again.
        if (canMakeRequest) {
            showHideHorizontalProgressBar(true)
            getViewModelData()
            canMakeRequest = false
        }
    }

    private fun onCameraIdle() {
        mapBoxMap?.let{
            setLatLngBounds(it)
        }
        // Moving the map abandons any station details still loading.
        stationDetailsCall?.let{
            if (!it.isCanceled ) {
                it.cancel()
            }
        }
    }
    /**
     * Stores the current icon for the id, or null if none is registered, in which case
     * refreshImageSelection has nothing to restore.
     */
    private fun getNonSelectedBitmap (selectedBitmapId: String) {
        nonSelectedBitmap = images[selectedBitmapId]
        this.selectedBitmapId = selectedBitmapId
    }
    private fun scaleBitmap (feature: Feature) {
        val stationId: String = feature.getStringProperty("id")
        images[stationId]?.let {
            // Replaces the stored icon with a 60 dp square copy; scaling the replaced entry again
            // starts from the already scaled bitmap.
            val stationIcon: Bitmap = Bitmap.createScaledBitmap(it, getPx(60), getPx(60), true)
            images.put(stationId, stationIcon )
            refreshImages(images)
        }
    }

    fun refreshImageSelection() {
        // Restoring requires a saved id, a saved bitmap and a map; if any is null the images stay
        // as they are.
        selectedBitmapId?.let{ selectedBitmapId ->
        nonSelectedBitmap?.let { nonSelectedBitmap ->
            mapBoxMap?.let { map ->
                images.put(selectedBitmapId, nonSelectedBitmap)
                refreshImages(images)
            }
        }
        }
    }
    fun getPoiDetails(payloadRequest: PayloadRequest, fromDeepLink: Boolean = false) {
        showHideHorizontalProgressBar(true, LoadingBarMode.LoadingPoi)
        // A new view model and repository are created on every call, so no state carries over
        // between POI requests.
        poiViewModel =
            PoiViewModel(PoiDetailsRepositoryImpl(ApiService(requireContext())))
        poiDetailsCall = poiViewModel.getPoiDetails(payloadRequest)
        // The request runs asynchronously; both callbacks may arrive after the fragment is
        // detached, which is why the body branch checks isAdded and context before touching the
        // UI.
        poiDetailsCall!!.enqueue(object : Callback<PoiDetailsResponse> {
            override fun onResponse(call: Call<PoiDetailsResponse>,
                                    response: Response<PoiDetailsResponse>) {
                showHideHorizontalProgressBar(false)

                // Client errors force a logout of the stored user
                if (response.code() in 400..404) {
                    requireContext().getSelectedUser()?.let { selectedUser ->
                        val userJson = com.google.gson.GsonBuilder()
                            .create()
                            .toJson(selectedUser)
                        requireContext().removeUserInfo(userJson)
                        val title = getString(R.string.alert_force_logout_title)
                        val message = getString(R.string.alert_force_logout_message)
                        showWarningDialog(title, message)
                    }
                }

                // A non-null body with a non-2xx status falls through to the inner error branch,
                // so the error dialog can follow the force-logout dialog for the same response.
                if (response.body() != null && isAdded && context != null) {

                    if (response.isSuccessful) {
                        try {

                            // A missing payload throws here and is swallowed by the catch below,
                            // leaving the previous sheet open and selectedPoi unchanged.
                            selectedPoi =  response.body()!!.payload!!
                            val passengersListJson = com.google.gson.GsonBuilder()
                                .create()
                                .toJson(response.body())

                            // Only one details sheet is kept: the previous one is dismissed before
                            // the new one replaces the reference.
                            detailsFragment?.dismiss()
                            detailsFragment = PoiDetailsFragment.newInstance(
                                selectedPoi!!.id, passengersListJson, false
                            )
                            (detailsFragment as PoiDetailsFragment).setMapFragment(this@MapFragment)

                            (detailsFragment as PoiDetailsFragment)
                                .show((context as MainActivity).supportFragmentManager,
                                    "PoiDetailsFragment")
                            slideUpLoadingBar(185)
                            isStationDetailsOpened = true

                            // Without coordinates the camera falls back to latitude and longitude
                            // 0.0 rather than skipping the move.
                            if (fromDeepLink)
                                mapBoxMap?.moveCamera(
                                    CameraUpdateFactory.newCameraPosition(
                                        CameraPosition.Builder()
                                            .target(
                                                LatLng(
                                                    selectedPoi?.coordinates?.latitude
                                                        ?: 0.0,
                                                    selectedPoi?.coordinates?.longitude
                                                        ?: 0.0
                                                )
                                            )
                                            .zoom(17.0)
                                            .build()
                                    )
                                )

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (response.errorBody() != null) {
                        // The error body can be read only once, so it is stored and the same text
                        // feeds both the title and the description parsers.
                        val errorBody = response.errorBody()!!.string()
                        showWarningDialog(
                            parseErrorBodyTitle(errorBody) ?: "",
                            parseErrorBodyDesc(errorBody) ?: ""
                        )
                    }
                }
                else if (response.errorBody() != null) {
                    val errorBody = response.errorBody()!!.string()
                    showWarningDialog(
                        parseErrorBodyTitle(errorBody) ?: "",
                        parseErrorBodyDesc(errorBody) ?: ""
                    )
                }
            }

            override fun onFailure(call: Call<PoiDetailsResponse>, t: Throwable) {
                showHideHorizontalProgressBar(false)
                // On a network failure the icon saved by getNonSelectedBitmap is put back, so the
                // tapped marker does not stay highlighted.
                refreshImageSelection()
            }
        })
    }


}
