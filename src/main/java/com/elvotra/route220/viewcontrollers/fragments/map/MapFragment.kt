package com.elvotra.route220.viewcontrollers.fragments.map

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.goebl.simplify.Simplify
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.elvotra.route220.R
import com.elvotra.route220.adapters.MapMarkersAdapter
import com.elvotra.route220.database.RoomDBViewModel
import com.elvotra.route220.database.RoomDBViewModelFactory
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.filter.MapFilter
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.markers.MarkerRequestArea
import com.elvotra.route220.models.requests.markers.MarkerRequestFilter
import com.elvotra.route220.models.requests.markers.MarkerRequestRoute
import com.elvotra.route220.models.requests.markers.MarkersRequestPayload
import com.elvotra.route220.models.responses.poi.PoiDetails
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.station.StationDetailsResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.markers.MarkersDataSourceImpl
import com.elvotra.route220.repository.markers.MarkersRepository
import com.elvotra.route220.repository.markers.MarkersRepositoryImpl
import com.elvotra.route220.repository.poi.PoiDetailsRepositoryImpl
import com.elvotra.route220.repository.station.StationDetailsRepositoryImpl
import com.elvotra.route220.util.loadNumberOfConnectors
import com.elvotra.route220.util.mapboxPointExtractor
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.map.poi.PoiViewModel
import com.elvotra.route220.viewcontrollers.fragments.map.station.StationViewModel
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein
import org.kodein.di.generic.instance
import retrofit2.Call

class MapFragment : BaseFragment(), KodeinAware {

    private val roomDBViewModelFactory: RoomDBViewModelFactory by instance()
    override val kodein by closestKodein()

    /**
     * rawValue is the exact string sent as the provider type in the marker filter.
     */
    private enum class ProvidersType(val rawValue: String) {
        Global("Global"),
        Premium("Premium"),
        Approved("Approved"),
        Limo("Limo"),
        My("My");

        companion object {
            /**
             * Returns null for an unknown raw value instead of throwing.
             */
            operator fun invoke(rawValue: String) = values().firstOrNull { it.rawValue == rawValue }
        }

    }

    companion object {
        /** Use this factory method to create a new instance of this fragment using the provided parameters. */
        @JvmStatic
        fun newInstance(param1: String) =
            MapFragment().apply {
                arguments = Bundle().apply {
                    putString(SELECTED_TAB, param1)
                }
            }
    }

    private val SELECTED_TAB = "selected_tab"
    private val TAG = "MapFragment"

    private val AUTOCOMPLETE_REQUEST_CODE_SEARCH = 19
    private val AUTOCOMPLETE_REQUEST_CODE_ORIGIN = 21
    private val AUTOCOMPLETE_REQUEST_CODE_DESTINATION = 23
    private val FILTERS_REQUEST_CODE = 25
    private val PLANNER_REQUEST_CODE = 27

    private var selectedTab: String? = null

    private var minKwPower = 0

    private var isInflated = false
    internal var mapBoxMap: MapboxMap? = null
    private var mapGeoJsonSource: GeoJsonSource? = null
    private var currentRoute: DirectionsRoute? = null
    var selectedOrigin: CarmenFeature? = null
    var selectedDestination: CarmenFeature? = null
    private var selectedBitmapId: String? = null
    private var selectedStation: StationDetails? = null
    private var selectedPoi: PoiDetails? = null
    private var nonSelectedBitmap: Bitmap? = null

    private var broadcastReceiver: BroadcastReceiver? = null

    private var mapViewModelFactory: MapViewModelFactory? = null
    private var mapViewModel: MapViewModel? = null
    private var stationViewModel: StationViewModel? = null
    private var poiViewModel: PoiViewModel? = null

    private var roomDBViewModel: RoomDBViewModel? = null

    private var latLngBounds: LatLngBounds? = null

    private var markerRequestFilter: MarkerRequestFilter? = null

    private var isGreen: Boolean = false
    private var isIonity: Boolean = false
    private var isFastned: Boolean = false
    private var isF2X: Boolean = false
    private var isPnc: Boolean = false
    private var categories: MutableList<Int> = mutableListOf()
    private var payableList: MutableList<String> = mutableListOf()
    private var isFavorite: String? = null
    private var shouldShowPois: String? = null
    private var isBike: String? = null
    private var connectorTypesList: MutableList<String> = mutableListOf()
    private var isFast: Boolean = false
    private var hideFaultStation: String? = null
    private var selectedProviderType = ProvidersType.Global
    private var areStationsCompany: Boolean = false

    private var stationDetailsCall: Call<StationDetailsResponse>? = null
    private var poiDetailsCall: Call<PoiDetailsResponse>? = null

    internal var mapCoordinatesList: MutableList<Feature> = mutableListOf()
    private var markersAdapter: MapMarkersAdapter? = null
    private var detailsFragment: SuperBottomSheetFragment? = null
    private var navFragment: SuperBottomSheetFragment? = null
    private var isStationDetailsOpened: Boolean = false
    internal var stationIds = ArrayList<Int>()
    internal var poisIds = ArrayList<Int>()

    private var canMakeRequest = false
    private var excludeGetMarkers = false
    private var imagesPoi: MutableMap<String, Bitmap> = HashMap()
    private var images: MutableMap<String, Bitmap> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            selectedTab = it.getString(SELECTED_TAB)
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        // Only the first inflation is kept on the activity; later calls still return a fresh view
        // but leave mapInflatedView and isInflated as they were.
        if ((context as MainActivity).mapInflatedView == null) {
            (context as MainActivity).mapInflatedView = view
            isInflated = true
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBroadcastReceiver()
        initUI()
        initMap()
        showHideHorizontalProgressBar(true)
        setLogo()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so initMap has already been called when the markers request is
        // built.
        initViewModel()
        stationViewModel = StationViewModel(StationDetailsRepositoryImpl(ApiService(requireContext())))
        poiViewModel = PoiViewModel(PoiDetailsRepositoryImpl(ApiService(requireContext())))
    }

    fun initViewModel() {
        val apiService = ApiService(requireContext())
        val markersDataSource = MarkersDataSourceImpl(apiService)
        val markersRepository: MarkersRepository = MarkersRepositoryImpl(markersDataSource)

        //init marker objects
        val markersRequest = getMarkersRequest()

        //init viewmodel for marker
        mapViewModelFactory = MapViewModelFactory(markersRepository, markersRequest)
        // The factory bakes in the request built at this moment, so filters set after this point
        // reach the view model only through a new request.
        mapViewModel = ViewModelProvider(this, mapViewModelFactory!!).get(MapViewModel::class.java)
        getMarkers()

        //init viewmodel for database
        roomDBViewModel = ViewModelProvider(this, roomDBViewModelFactory).get(RoomDBViewModel::class.java)

        observeMapFilterChanges()
    }

    private fun getMarkersRequest(): PayloadRequest {
        val operation = "getMarkers"
        // The markers request is always made in English, whatever the device language.
        val language = LanguagesEnum.ENGLISH.language
        val payload = getRequestPayload()
        return PayloadRequest(language, operation, payload)
    }

    private fun getRequestPayload(): MarkersRequestPayload {
        val requestRoute = getRequestRoute()
        val filters = getMapFilters()
        val requestArea = getRequestArea()
        return MarkersRequestPayload(requestRoute, filters, requestArea)
    }

    private fun getRequestRoute(): MutableList<MarkerRequestRoute>? {
        // No route is sent unless the style is loaded, the "linelayer" layer exists and a route is
        // set; any missing piece gives null, so the request then covers only the area.
        if (mapBoxMap?.style == null || mapBoxMap?.style?.getLayer("linelayer") == null || currentRoute == null)
            return null
        val line = currentRoute!!.geometry()
        // Polyline precision 6 means the route geometry carries six decimal places per coordinate;
        // decoding with a different precision would scale every point wrongly.
        val lineStringPoints = LineString.fromPolyline(line!!, 6).coordinates()
        val requestKP = mutableListOf<MarkerRequestRoute>()
        // The simplifier works on Point through mapboxPointExtractor, so it needs no knowledge of
        // the Mapbox type; the empty array only supplies the element type.
        val simplify = Simplify<Point>(arrayOf(), mapboxPointExtractor)
        // Tolerance 20.0 with high-quality off thins the route before it is sent, so a long drive
        // does not turn into thousands of request points. Raising the tolerance drops more bends.
        val pointsArray = simplify.simplify(
            lineStringPoints.toTypedArray(), 20.0, false
        )
        for (point in pointsArray) requestKP.add(MarkerRequestRoute(point.latitude(), point.longitude()))
        return requestKP
    }

    private fun getRequestArea(): MarkerRequestArea? {
        // With no stored bounds there is no area, and the payload carries null for it.
        val bound = getLatLngBoundsFromMap() ?: return null
        // Arguments go in the order north, west, south, east, taken from the two bound corners;
        // swapping them would send an inverted box.
        return MarkerRequestArea(
            bound.northEast.latitude,
            bound.southWest.longitude,
            bound.southWest.latitude,
            bound.northEast.longitude
        )
    }

    private fun getMapFilters(): MarkerRequestFilter? {
        return markerRequestFilter
    }

    /**
     * Collects every filter field into one snapshot; lists such as categories, stationIds and
     * poisIds are passed as the same mutable objects, not copies.
     */
    private fun setMarkerRequest() {
        markerRequestFilter = MarkerRequestFilter(
            getGreenOn(),
            getIonityOn(),
            getFastnedOn(),
            getF2xOn(),
            getPncOn(),
            getIsFavorite(),
            getIsBike(),
            getShowPois(),
            categories,
            getPayableList(),
            getConnectorTypeList(),
            stationIds,
            poisIds,
            getMinKwPower(),
            getHideFaultStationOn(),
            selectedProviderType.rawValue,
            loadNumberOfConnectors(requireContext()),
            getAreStationsCompanyOn()
        )
    }

    private fun getIsFavorite(): String? {
        return isFavorite
    }

    private fun setIsFavorite(favorite: String?) {
        isFavorite = favorite
    }

    private fun getIsBike(): String? {
        return isBike
    }

    private fun setIsBike(bike: String?) {
        isBike = bike
    }

    private fun setMinKwPower(mapFilter: MapFilter) {
        minKwPower = mapFilter.minKwValue
    }

    /**
     * Rebuilt from scratch on every call, so a connector switched off drops out. The schuko switch
     * maps to the "Scame" value.
     */
    private fun setConnectorTypeList(mapFilter: MapFilter) {
        connectorTypesList.clear();
        if (mapFilter.comboOn) connectorTypesList.add("Combo")
        if (mapFilter.chaDeMoOn) connectorTypesList.add("Chademo")
        if (mapFilter.type2On) connectorTypesList.add("Type2")
        if (mapFilter.teslaOn) connectorTypesList.add("Tesla")
        if (mapFilter.type3On) connectorTypesList.add("Type3")
        if (mapFilter.t23On) connectorTypesList.add("T23")
        if (mapFilter.schukoOn) connectorTypesList.add("Scame")
        if (mapFilter.type1On) connectorTypesList.add("Type1")
    }

    private fun getPayableList(): MutableList<String> {
        return payableList
    }

    /**
     * Only the in-app activation option feeds this list; with it off the list is sent empty.
     */
    private fun setPayableList(mapFilter: MapFilter) {
        payableList.clear()
        if (mapFilter.activableByAppOn) payableList.add("APP")
    }

    private fun getIonityOn(): String? {
        return if (isIonity) "true" else null
    }

    private fun getFastnedOn(): String? {
        return if (isFastned) "true" else null
    }

    private fun getF2xOn(): String? {
        return if (isF2X) "true" else null
    }

    private fun getPncOn(): String? {
        return if (isPnc) "true" else null
    }

    private fun getGreenOn(): String? {
        return if (isGreen) "true" else null
    }

    private fun getAreStationsCompanyOn(): String? {
        return if (areStationsCompany) "true" else null
    }

    /**
     * Stored as "true" or null to match the other string flags.
     */
    private fun setHideFaultStationOn(mapFilter: MapFilter) {
        hideFaultStation = if (mapFilter.hideFaultStation) "true" else null
    }

    private fun getShowPois(): String? {
        return shouldShowPois
    }

    /**
     * Stored as an Int but sent as a Double, so 50 becomes 50.0.
     */
    private fun getMinKwPower(): Double {
        return minKwPower.toDouble()
    }

    private fun getHideFaultStationOn(): String? {
        return hideFaultStation
    }

    private fun getConnectorTypeList(): MutableList<String> {
        // Fast mode replaces the user's connector choice with a fixed set of three fast types; the
        // chosen list is kept and used again once fast mode is off.
        return when (isFast) {
            true -> mutableListOf("Combo", "Chademo", "Tesla")
            else -> connectorTypesList
        }
    }

    private fun getLatLngBoundsFromMap(): LatLngBounds? {
        // Returns the stored bounds, which stay null until something assigns them.
        return latLngBounds ?: return null
    }

}
