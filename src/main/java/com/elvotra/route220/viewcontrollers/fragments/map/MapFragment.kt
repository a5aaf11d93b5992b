/*
 * Shows charging stations and points of interest on a Mapbox map, and drives the filter tabs,
 * search, route drawing, detail sheets and hand-off to external navigators around it. Marker
 * requests are built from the tab flags, the stored filters, the visible bounds and an optional
 * route, and go through MapViewModel. Its LiveData answers become Feature lists and per-id
 * bitmaps, which are pushed into one GeoJSON source and symbol layer. Camera-idle events refetch
 * only after an earlier answer arrived, gated by canMakeRequest. A route, from Mapbox Directions
 * or the planner screen, sets currentRoute, which adds route points to requests and, once an
 * answer arrives, blocks getViewModelData through excludeGetMarkers until clearLine or
 * resetPlannerLayers runs.
 */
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
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.elvotra.route220.models.responses.markers.Poi
import com.elvotra.route220.models.responses.markers.Station
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.util.drawPublicMarker
import com.elvotra.route220.util.drawPublicMarkerPoi
import com.elvotra.route220.util.px
import com.elvotra.route220.util.ImageCreationHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.elvotra.route220.util.getPx
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import android.content.Intent
import android.graphics.PorterDuff
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.filter.FiltersActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerFormActivity
import kotlinx.android.synthetic.main.fragment_map.view.*
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.location.Location
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.mapbox.geojson.BoundingBox
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.elvotra.route220.models.responses.planner.BeNomadPlannerResponse
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerEmxFormActivity
import com.elvotra.route220.viewcontrollers.activities.search.SearchActivity
import com.elvotra.route220.viewcontrollers.activities.user.AmenitiesActivity
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.PlaceNameFragment
import kotlinx.coroutines.GlobalScope
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.elvotra.route220.util.parseErrorBodyDesc
import com.elvotra.route220.util.parseErrorBodyTitle
import com.elvotra.route220.util.removeUserInfo
import com.elvotra.route220.viewcontrollers.fragments.map.poi.PoiDetailsFragment
import retrofit2.Callback
import retrofit2.Response
import android.view.animation.AnticipateInterpolator
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.GsonBuilder
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.elvotra.route220.models.requests.station.StationDetailsRequest
import com.elvotra.route220.util.getThemeColor
import com.elvotra.route220.viewcontrollers.fragments.map.station.StationDetailsFragment
import java.util.Locale
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.api.directions.v5.MapboxDirections
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.core.constants.Constants
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.NavigationInfoFragment
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mapbox.api.directions.v5.DirectionsCriteria
import com.elvotra.route220.models.requests.planner.WayPointObject
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.arrayIfNoNulls
import com.elvotra.route220.util.openUrl
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.elvotra.route220.viewcontrollers.activities.BarcodeScannerActivity
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.PlannerResultsFragment
import org.kodein.di.Kodein

/**
 * Implements KodeinAware so that roomDBViewModelFactory is resolved lazily from the closest Kodein
 * container; its first read is in initViewModel, after the fragment is attached. MissingPermission
 * is suppressed for the whole class, so lastKnownLocation and the other location calls compile
 * without a permission check beside them; showLocation and getMyLocation are where permissions are
 * checked.
 */
@SuppressLint("ResourceType", "MissingPermission")
class MapFragment : BaseFragment(), KodeinAware {

    private val roomDBViewModelFactory: RoomDBViewModelFactory by instance()

    override val kodein by closestKodein()

    /**
     * rawValue is the exact string that setMarkerRequest puts into MarkerRequestFilter, and each
     * constant's raw value equals its name; selectedProviderType starts at Global.
     */
    private enum class ProvidersType(val rawValue: String) {
        Global("Global"),
        Premium("Premium"),
        Approved("Approved"),
        Limo("Limo"),
        My("My");

        companion object {
            /**
             * Looks up the raw value case-sensitively: ProvidersType("Limo") gives Limo, while
             * "limo" or any unknown string gives null instead of throwing as valueOf would.
             */
            operator fun invoke(rawValue: String) = values().firstOrNull { it.rawValue == rawValue }
        }

    }

    companion object {
        /**
         * Ids of the route line's source and layer. getRequestRoute and removeMarkerStyle spell
         * the same two ids as string literals, so a change here must be repeated there, or the
         * route would no longer be sent with requests or removed from the map.
         */
        private const val DIRECTIONS_LINE_SOURCE_ID = "directions_line_source_id"
        private const val DIRECTIONS_LINE_LAYER_ID = "linelayer"

        /** Use this factory method to create a new instance of this fragment using the provided parameters. */
        @JvmStatic
        fun newInstance(param1: String) =
            MapFragment().apply {
                // apply makes the new fragment the receiver, so SELECTED_TAB resolves to that
                // instance's property; onCreate reads the value back under the same key.
                arguments = Bundle().apply {
                    putString(SELECTED_TAB, param1)
                }
            }
    }

    /**
     * Bundle key for the selected tab, written by newInstance and read in onCreate.
     */
    private val SELECTED_TAB = "selected_tab"

    private val TAG = "MapFragment"

    /**
     * Request codes that onActivityResult uses to tell results apart. The three autocomplete codes
     * choose between a free search, an origin and a destination, so all five values must stay
     * distinct.
     */
    private val AUTOCOMPLETE_REQUEST_CODE_SEARCH = 19

    private val AUTOCOMPLETE_REQUEST_CODE_ORIGIN = 21

    private val AUTOCOMPLETE_REQUEST_CODE_DESTINATION = 23

    private val FILTERS_REQUEST_CODE = 25

    private val PLANNER_REQUEST_CODE = 27

    /**
     * Tab name taken from the arguments in onCreate.
     */
    private var selectedTab: String? = null

    /**
     * Minimum power copied from the stored filter by setMinKwPower and sent as a Double; a value
     * above 10 also turns on the filter indicator, so 10 shows no dot while 11 does.
     */
    private var minKwPower = 0

    /**
     * True only for the instance whose view became MainActivity.mapInflatedView, which is the
     * first one inflated while that field was still null.
     */
    private var isInflated = false

    /**
     * Null until the getMapAsync callback in initMap runs. Code reached from buttons, network
     * answers or the receiver checks it or uses safe calls, because these can fire before the map
     * is ready.
     */
    internal var mapBoxMap: MapboxMap? = null

    /**
     * Created by initSource on the first full build and kept afterwards. refreshData writes to it,
     * so refreshData may only run after initMapDataStyle has assigned it. After removeMarkerStyle
     * the field still holds the removed source until the next initMapDataStyle replaces it.
     */
    private lateinit var mapGeoJsonSource: GeoJsonSource

    /**
     * The route on screen, from a directions answer or from the planner result. While it is set,
     * getRequestRoute can add route points to marker requests, and the next marker answer sets
     * excludeGetMarkers. clearLine and resetPlannerLayers set it back to null.
     */
    private var currentRoute: DirectionsRoute? = null

    /**
     * Start of a route, set by the origin autocomplete, the route broadcast or a swap.
     * calculateDirectionRoute, the navigator launchers and openEvPlanTrip act only when both this
     * and selectedDestination are non-null.
     */
    var selectedOrigin: CarmenFeature? = null

    /**
     * End of a route. A free search also stores its result here, so a later route request or
     * navigator launch goes to the last searched place.
     */
    var selectedDestination: CarmenFeature? = null

    /**
     * Id of the last tapped marker. Together with nonSelectedBitmap, which holds that marker's
     * icon as it was before the tap, it lets refreshImageSelection put the icon back when a
     * details call fails or is cancelled.
     */
    private var selectedBitmapId: String? = null

    /**
     * Payload of the last successful station details call; the route broadcast uses it as the
     * destination when the intent has no poiId extra.
     */
    private var selectedStation: StationDetails? = null

    /**
     * Payload of the last successful POI details call; the route broadcast uses it as the
     * destination when the intent carries a poiId extra.
     */
    private var selectedPoi: PoiDetails? = null

    private var nonSelectedBitmap: Bitmap? = null

    /**
     * Receives the "route" and "code" actions. It is registered in onViewCreated by
     * initBroadcastReceiver and unregistered in onDestroyView, so it lives with the view.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Carries the first marker request. ViewModelProvider calls a factory only when no
     * MapViewModel exists yet for this owner, so later requests go through reFetch instead.
     */
    private var mapViewModelFactory: MapViewModelFactory? = null

    private lateinit var mapViewModel: MapViewModel

    private var stationViewModel: StationViewModel? = null

    private lateinit var poiViewModel: PoiViewModel

    private lateinit var roomDBViewModel: RoomDBViewModel

    /**
     * Last visible region, refreshed on every camera move and idle. getRequestArea returns null
     * until then, so a request built before the first camera event carries no area.
     */
    private var latLngBounds: LatLngBounds? = null

    /**
     * Filter part of the marker request, rebuilt by setMarkerRequest. It stays null until the
     * first rebuild, so the request made in initViewModel carries no filter.
     */
    private var markerRequestFilter: MarkerRequestFilter? = null

    /**
     * Provider switches set by the filter tabs. Each tab selection resets them all and sets at
     * most one, and each is sent as "true" or null.
     */
    private var isGreen: Boolean = false

    private var isIonity: Boolean = false

    private var isFastned: Boolean = false

    private var isF2X: Boolean = false

    private var isPnc: Boolean = false

    /**
     * Category ids from the category tabs, tags 8, 3, 4 and 5. onTabSelected clears the list
     * before adding, so it holds at most one id.
     */
    private var categories: MutableList<Int> = mutableListOf()

    /**
     * Payment methods sent to the server: ["APP"] when the stored filter enables app activation,
     * otherwise empty.
     */
    private var payableList: MutableList<String> = mutableListOf()

    /**
     * String flags sent as they are, "true" when active and null otherwise. isFavorite comes from
     * the favourites tab, shouldShowPois from setShowPois, and every tab selection resets isBike
     * to null.
     */
    private var isFavorite: String? = null

    private var shouldShowPois: String? = null

    private var isBike: String? = null

    /**
     * Connector names built from the stored filter; ignored while isFast is true.
     */
    private var connectorTypesList: MutableList<String> = mutableListOf()

    /**
     * Set by the HPC tab (tag -3); getConnectorTypeList then sends a fixed three-connector list
     * instead of connectorTypesList.
     */
    private var isFast: Boolean = false

    private var hideFaultStation: String? = null

    private var selectedProviderType = ProvidersType.Global

    /**
     * Set by the company tab (tag -2), which only users with showPillCompany get.
     */
    private var areStationsCompany: Boolean = false

    /**
     * Kept so that a newer tap can cancel an unfinished details call; onCameraIdle also cancels
     * the station call. Retrofit ends a cancelled call in onFailure, which restores the tapped
     * icon.
     */
    private var stationDetailsCall: Call<StationDetailsResponse>? = null

    private var poiDetailsCall: Call<PoiDetailsResponse>? = null

    /**
     * Features of every loaded station and POI, the data behind the map-data-source layer. The
     * background builders post their additions through launch; clears run in click handlers,
     * filter updates and reloadMarkers.
     */
    internal var mapCoordinatesList: MutableList<Feature> = mutableListOf()

    /**
     * Marker list shown only in GPS render mode. initMapmarkersAdapter builds it and
     * hideMarkersAdapter sets it back to null.
     */
    private var markersAdapter: MapMarkersAdapter? = null

    /**
     * The open details sheet. The previous one is dismissed before a new station or POI sheet is
     * shown.
     */
    private var detailsFragment: SuperBottomSheetFragment? = null

    /**
     * The open route sheet; calculateDirectionFromTo dismisses it before it requests a new route.
     */
    private var navFragment: SuperBottomSheetFragment? = null

    private var isStationDetailsOpened: Boolean = false

    /**
     * Ids of stations already received, copied into every marker request by setMarkerRequest.
     * reloadMarkers and tab selection clear it, so the next request starts empty.
     */
    internal var stationIds = ArrayList<Int>()

    /**
     * The POI counterpart of stationIds; reloadMarkers clears it.
     */
    internal var poisIds = ArrayList<Int>()

    /**
     * Gate for camera-driven refetches. It is set when a marker answer with a payload arrives and
     * is consumed by requestDataIfAllowed, so camera-idle events request again only after an
     * answer has come in. An answer with a null payload leaves the gate as it is.
     */
    private var canMakeRequest = false

    /**
     * When true, getViewModelData does nothing. A marker answer that arrives while a route is
     * shown sets it, and only clearLine and resetPlannerLayers reset it, so the markers along a
     * route stay as loaded.
     */
    private var excludeGetMarkers = false

    /**
     * Marker icons keyed by feature id, with POI icons and station icons in separate maps. The
     * symbol layer's iconImage "{id}" looks up the image named after each feature's id property,
     * so an entry must be added to the style under that name before its marker can show it.
     */
    private var imagesPoi: MutableMap<String, Bitmap?> = HashMap()

    private var images: MutableMap<String, Bitmap?> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are absent when the fragment is created without newInstance; selectedTab then
        // stays null.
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
        // The cast requires MainActivity as host. Only the first inflated view is stored there, so
        // a later inflation leaves the stored view and isInflated unchanged.
        if ((context as MainActivity).mapInflatedView == null) {
            (context as MainActivity).mapInflatedView = view
            isInflated = true
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters here. initUI reaches the views through view!!, which is set only after
        // onCreateView returns, and initMap needs the MapView found there. The progress bar stays
        // up until the first marker answer hides it in backToUIThread or
        // updateCoordinatesFromStations.
        initBroadcastReceiver()
        initUI()
        initMap()
        showHideHorizontalProgressBar(true)
        setLogo()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so viewLifecycleOwner is available to observeMapFilterChanges
        // inside initViewModel. Each details call replaces the two details view models created
        // here with fresh ones.
        initViewModel()
        stationViewModel = StationViewModel(StationDetailsRepositoryImpl(ApiService(requireContext())))
        poiViewModel = PoiViewModel(PoiDetailsRepositoryImpl(ApiService(requireContext())))
    }

    /**
     * Builds the marker chain ApiService, MarkersDataSourceImpl, MarkersRepositoryImpl, then the
     * MapViewModel with the first request. It starts observing the answers and finally subscribes
     * to the stored filters, whose first value triggers a refetch that includes the filter.
     */
    fun initViewModel() {
        val apiService = ApiService(requireContext())
        val markersDataSource = MarkersDataSourceImpl(apiService)
        val markersRepository: MarkersRepository = MarkersRepositoryImpl(markersDataSource)

        //init marker objects
        val markersRequest = getMarkersRequest()

        //init viewmodel for marker
        mapViewModelFactory = MapViewModelFactory(markersRepository, markersRequest)
        mapViewModel = ViewModelProvider(this, mapViewModelFactory!!).get(MapViewModel::class.java)
        // Observation starts before the filter subscription, so the answer to the filtered refetch
        // is already handled.
        getMarkers()

        //init viewmodel for database
        roomDBViewModel = ViewModelProvider(this, roomDBViewModelFactory).get(RoomDBViewModel::class.java)

        observeMapFilterChanges()
    }

    /**
     * Marker requests always use the English language code, while details requests use the device
     * language.
     */
    private fun getMarkersRequest(): PayloadRequest {
        val operation = "getMarkers"
        val language = LanguagesEnum.ENGLISH.language
        val payload = getRequestPayload()
        return PayloadRequest(language, operation, payload)
    }

    /**
     * Combines route points, filter and visible area, and any of the three may be null. For
     * example, a request made before any camera event has no area, and one made without a drawn
     * route has no route.
     */
    private fun getRequestPayload(): MarkersRequestPayload {
        val requestRoute = getRequestRoute()
        val filters = getMapFilters()
        val requestArea = getRequestArea()
        return MarkersRequestPayload(requestRoute, filters, requestArea)
    }

    /**
     * Returns null unless a style is loaded, the route line layer exists and currentRoute is set.
     * The geometry is decoded at precision 6, so a route built elsewhere must be encoded at 6 as
     * well, as showRouteOnMap does.
     */
    private fun getRequestRoute(): MutableList<MarkerRequestRoute>? {
        if (mapBoxMap?.style == null || mapBoxMap?.style?.getLayer("linelayer") == null || currentRoute == null)
            return null
        val line = currentRoute!!.geometry()
        val lineStringPoints = LineString.fromPolyline(line!!, 6).coordinates()
        val requestKP = mutableListOf<MarkerRequestRoute>()
        // Simplify keeps a subset of the decoded points at tolerance 20.0, measured in the units
        // of mapboxPointExtractor. The first and last points stay, so a long route is sent as far
        // fewer points that still start and end where it does.
        val simplify = Simplify<Point>(arrayOf(), mapboxPointExtractor)
        val pointsArray = simplify.simplify(
            lineStringPoints.toTypedArray(), 20.0, false
        )
        // Each kept point becomes one latitude and longitude pair, in route order.
        for (point in pointsArray) requestKP.add(MarkerRequestRoute(point.latitude(), point.longitude()))
        return requestKP
    }

    /**
     * Maps the cached bounds into the constructor in the order north latitude, west longitude,
     * south latitude, east longitude. Bounds spanning 45.0 to 46.0 north and 7.0 to 8.0 east give
     * (46.0, 7.0, 45.0, 8.0).
     */
    private fun getRequestArea(): MarkerRequestArea? {
        val bound = getLatLngBoundsFromMap() ?: return null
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
     * Takes a snapshot of all filter state at the moment of the call. getViewModelData calls it
     * right before reFetch, so tab switches and stored filters applied since the last request are
     * included.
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
            // copies: the request is written off the main thread while an answer adds its ids
            ArrayList(stationIds),
            ArrayList(poisIds),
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
     * Rebuilds the connector names from nine switches in a fixed order. It clears first so that a
     * switch turned off disappears. With only comboOn and type2On set the result is ["Combo",
     * "Type2"], and schukoOn adds the string "Scame".
     */
    private fun setConnectorTypeList(mapFilter: MapFilter) {
        connectorTypesList.clear();
        if (mapFilter.comboOn) connectorTypesList.add("Combo")
        if (mapFilter.chaDeMoOn) connectorTypesList.add("Chademo")
        if (mapFilter.type2On) connectorTypesList.add("Type2")
        if (mapFilter.teslaOn) connectorTypesList.add("Tesla")
        if (mapFilter.type3On) connectorTypesList.add("Type3")
        if (mapFilter.t23On) connectorTypesList.add("T23")
        if (mapFilter.type3AOn) connectorTypesList.add("Type3A")
        if (mapFilter.schukoOn) connectorTypesList.add("Scame")
        if (mapFilter.type1On) connectorTypesList.add("Type1")
    }

    private fun getPayableList(): MutableList<String> {
        return payableList
    }

    /**
     * Only the app-activation switch feeds this list, so it is either empty or ["APP"].
     */
    private fun setPayableList(mapFilter: MapFilter) {
        payableList.clear()
        if (mapFilter.activableByAppOn) payableList.add("APP")
    }

    /**
     * The provider and company switches become "true" or null, never "false".
     */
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
     * Turns the boolean into "true" or null; setMapFilters reads the same field to decide on the
     * filter indicator.
     */
    private fun setHideFaultStationOn(mapFilter: MapFilter) {
        hideFaultStation = if (mapFilter.hideFaultStation) "true" else null
    }

    private fun getShowPois(): String? {
        return shouldShowPois
    }

    private fun getMinKwPower(): Double {
        return minKwPower.toDouble()
    }

    private fun getHideFaultStationOn(): String? {
        return hideFaultStation
    }

    /**
     * With the HPC tab active, the stored connector switches are ignored and the request names
     * Combo, Chademo and Tesla whatever the filter says. Otherwise the list built by
     * setConnectorTypeList is returned.
     */
    private fun getConnectorTypeList(): MutableList<String> {
        return when (isFast) {
            true -> mutableListOf("Combo", "Chademo", "Tesla")
            else -> connectorTypesList
        }
    }

    /**
     * Returns the bounds cached by setLatLngBounds, which is null before the first camera move or
     * idle.
     */
    private fun getLatLngBoundsFromMap(): LatLngBounds? {
        return latLngBounds ?: return null
    }

    /**
     * Reads the region now visible on screen and also publishes it as
     * MainActivity.currentMapBounds, so the host must be MainActivity.
     */
    private fun setLatLngBounds(mapBoxMap: MapboxMap) {
        latLngBounds = mapBoxMap.projection.visibleRegion.latLngBounds
        (activity as MainActivity).currentMapBounds = latLngBounds
    }

    /**
     * Waits for the view model's deferred LiveData, then observes it with the fragment as
     * lifecycle owner. Every answer with a payload reopens canMakeRequest. Marker building then
     * runs on a background thread, as a full build when the style has no marker source yet (on the
     * first answer, or after reloadMarkers removed it) and as an incremental update otherwise.
     */
    private fun getMarkers() = launch {
        val s = mapViewModel.mapModel.await()
        s.observe(this@MapFragment, Observer {
            // A null answer or payload returns before canMakeRequest is set, so camera moves stop
            // triggering requests until a later answer carries a payload.
            if (it == null) return@Observer
            if (it.markerPayload == null) return@Observer

            canMakeRequest = true

            val stations = it.markerPayload.stations
            val pois = it.markerPayload.pois

            // Missing station or POI lists, or a map that is not ready, drop the answer after the
            // gate has been reopened.
            if (stations == null || pois == null || mapBoxMap == null) return@Observer
            // An answer received while a route is shown blocks further marker requests until the
            // route is cleared.
            if (currentRoute != null) {
                excludeGetMarkers = true
            }
            try {
                // First load builds the data source, later loads only update it
                mapBoxMap?.style?.apply {
                    if (getSource("map-data-source") == null) {
                        // Feature and bitmap building runs on a background thread; the lists and
                        // maps it fills, and the style, are written on the main thread inside launch.
                        AsyncTask.execute {
                            getMarkersFromCollection(stations, pois)
                        }
                    } else {
                        AsyncTask.execute {
                            updateCoordinatesFromStations(stations, pois)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        })
    }

    /**
     * Runs on the AsyncTask thread. It builds one feature and one icon per station and per POI,
     * posting each list or map write through launch, and then schedules backToUIThread. Those
     * writes are posted before backToUIThread's coroutine, so the features are in place when the
     * source is built.
     */
    private fun getMarkersFromCollection(stationCollection: List<Station>, pois: List<Poi>) {
        for (s: Station in stationCollection) {
            setMapCoordinates(s)
            launch { stationIds.add(s.id) }
        }
        for (p: Poi in pois) {
            setMapCoordinatesPoi(p)
            launch { poisIds.add(p.id) }
        }
        backToUIThread()
    }

    /**
     * Coroutine that finishes a full build. It creates or refreshes the marker source, adds the
     * collected icons, updates the marker list and hides the progress bar.
     */
    private fun backToUIThread() = launch {
        try {
            mapBoxMap?.style?.apply {
                // Checked again here because another load may have created the source between the
                // background work starting and this coroutine running; adding the same source id
                // twice would throw, so this load's features are pushed to that source instead.
                if (getSource("map-data-source") == null) {
                    initMapDataStyle(this)
                } else {
                    refreshData()
                }
            }
            // Both icon maps are pushed whole, so each call adds every icon collected so far, not
            // only the new ones.
            refreshImages(images)
            refreshImagesPoi(imagesPoi)
            notifyMarkersAdapter()
            showHideHorizontalProgressBar(false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Adds the marker source built from the current features, a fallback image, and a symbol
     * layer. The layer names each icon after its feature's id property, lets icons overlap so
     * dense areas keep every marker, and shifts icons 9 units up. The method then adds the route
     * line source with line metrics, and its layer. addSource throws for an id already present,
     * which is why backToUIThread checks for the marker source first and removeMarkerStyle removes
     * both sources.
     */
    private fun initMapDataStyle(style: Style) {
        initSource()
        style.addSource(mapGeoJsonSource)
        style.addImage("map-data-image", StaticMarkers.STATION_AVAILABLE)
        style.addLayer(
            SymbolLayer("map-data-layer", "map-data-source")
                .withProperties(
                    PropertyFactory.iconImage("{id}"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconOffset(arrayOf(0f, -9f))
                )
        )

        // The route line source starts empty; calculateDirectionFromTo fills it later through
        // getSourceAs.
        style.addSource(
            GeoJsonSource(
                "directions_line_source_id", GeoJsonOptions().withLineMetrics(
                    true
                )
            )
        )
        drawLineOnMap(style)
    }

    /**
     * Wraps the current features once; later changes go through setGeoJson on this source instead
     * of a new one.
     */
    private fun initSource() {
        mapGeoJsonSource =
            GeoJsonSource("map-data-source", FeatureCollection.fromFeatures(mapCoordinatesList))
    }

    /**
     * Incremental path, also on the AsyncTask thread. Each station and POI is appended as a new
     * feature with its icon, then updateStyle pushes the whole list and both icon maps. Features
     * are appended without merging, so a station delivered again gets a second feature.
     */
    private fun updateCoordinatesFromStations(stationCollection: List<Station>, pois: List<Poi>) {
        for (s: Station in stationCollection) {
            updateCoordinates(s)
            launch { stationIds.add(s.id) }
        }
        for (p: Poi in pois) {
            updateCoordinatesPoi(p)
            launch { poisIds.add(p.id) }
        }
        updateStyle()
        // showHideHorizontalProgressBar posts to the UI thread itself, so it may be called from
        // this background thread.
        showHideHorizontalProgressBar(false)
    }

    /**
     * Builds the same feature as setMapCoordinates, plus a refresh of the marker list. The type
     * property decides how onMapClick handles a tap, and id names both the icon and the details
     * request.
     */
    private fun updateCoordinates(station: Station) {

        val properties = JsonObject()
        properties.addProperty("type", "STATION")
        properties.addProperty("id", station.id.toString())
        properties.addProperty("url", station.marker.category?.iconUrl)
        properties.addProperty("status", station.status)
        properties.addProperty("latitude", station.coordinates.latitude)
        properties.addProperty("longitude", station.coordinates.longitude)

        // GeoJSON points take longitude first, so a station at latitude 48.1, longitude 11.5
        // becomes Point.fromLngLat(11.5, 48.1).
        val feature = Feature.fromGeometry(
            Point.fromLngLat(
                station.coordinates.longitude,
                station.coordinates.latitude
            ),
            properties
        )
        launch { mapCoordinatesList.add(feature) }
        getImages(station)
        notifyMarkersAdapter()
    }

    /**
     * POI variant: it has no status property, and type "POI" makes a tap load POI details.
     */
    private fun updateCoordinatesPoi(poi: Poi) {

        val properties = JsonObject()
        properties.addProperty("type", "POI")
        properties.addProperty("id", poi.id.toString())
        properties.addProperty("url", poi.marker.category?.iconUrl)
        properties.addProperty("latitude", poi.coordinates.latitude)
        properties.addProperty("longitude", poi.coordinates.longitude)

        val feature = Feature.fromGeometry(
            Point.fromLngLat(
                poi.coordinates.longitude,
                poi.coordinates.latitude
            ),
            properties
        )
        launch { mapCoordinatesList.add(feature) }
        getImagesPoi(poi)
        notifyMarkersAdapter()
    }

    /**
     * Removes the marker layer and source and the route layer and source, each only if present.
     * Layers go first because a source still used by a layer cannot be removed. After this, the
     * next marker answer takes the full-build path.
     */
    private fun removeMarkerStyle() {
        mapBoxMap?.style?.apply {
            val markerLayer = getLayer("map-data-layer")
            if (markerLayer != null) {
                removeLayer(markerLayer)
            }
            val dataSource = getSource("map-data-source")
            if (dataSource != null) {
                removeSource(dataSource)
            }
            val dataLine = getLayer("linelayer")
            if (dataLine != null) {
                removeLayer(dataLine)
            }
            val directionLine = getSource("directions_line_source_id")
            if (directionLine != null) {
                removeSource(directionLine)
            }
        }
    }

    /**
     * Pushes the whole feature list into the existing marker source and re-adds both icon maps.
     * Nothing happens when the source is missing or the list is empty, so an empty list never
     * blanks a source that still shows markers.
     */
    internal fun updateStyle() = launch {
        mapBoxMap?.style?.apply {
            val dataSource = getSourceAs<GeoJsonSource>("map-data-source")

            if (dataSource != null && mapCoordinatesList.isNotEmpty()) {
                dataSource.setGeoJson(FeatureCollection.fromFeatures(mapCoordinatesList))
                refreshImages(images)
                refreshImagesPoi(imagesPoi)
            }
        }
    }

    /**
     * Feature builder for a station on the full-build path; unlike updateCoordinates, it leaves
     * the marker list refresh to backToUIThread.
     */
    private fun setMapCoordinates(
        station: Station
    ) {
        val properties = JsonObject()
        properties.addProperty("type", "STATION")
        properties.addProperty("id", station.id.toString())
        properties.addProperty("url", station.marker.category?.iconUrl)
        properties.addProperty("status", station.status)
        properties.addProperty("latitude", station.coordinates.latitude)
        properties.addProperty("longitude", station.coordinates.longitude)

        val feature = Feature.fromGeometry(
            Point.fromLngLat(
                station.coordinates.longitude,
                station.coordinates.latitude
            ),
            properties
        )
        launch { mapCoordinatesList.add(feature) }
        getImages(station)
    }

    private fun setMapCoordinatesPoi(
        poi: Poi
    ) {
        val properties = JsonObject()
        properties.addProperty("type", "POI")
        properties.addProperty("id", poi.id.toString())
        properties.addProperty("url", poi.marker.category?.iconUrl)
        properties.addProperty("latitude", poi.coordinates.latitude)
        properties.addProperty("longitude", poi.coordinates.longitude)

        val feature = Feature.fromGeometry(
            Point.fromLngLat(
                poi.coordinates.longitude,
                poi.coordinates.latitude
            ),
            properties
        )
        launch { mapCoordinatesList.add(feature) }
        getImagesPoi(poi)
    }

    /**
     * Icon for a POI: a cached bitmap keyed by icon URL plus "POI", else a blocking download.
     * Without an icon URL, a white circle of 16 units is drawn and then decorated by
     * drawPublicMarkerPoi.
     */
    private fun getImagesPoi(poi: Poi) {
        if (poi.marker.category?.iconUrl != null) {
            val cachedBitmap = ImageCreationHelper(poi.marker.category.iconUrl + "POI").getCachedBitmap()
            if (cachedBitmap != null) {
                launch { images[poi.id.toString()] = cachedBitmap }
            } else {
                downloadBitmapPoi(poi)
            }
        } else {
            // Default POI marker: white circle
            val width = 16.px
            val height = 16.px
            val targetBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(targetBitmap)
            // Clears the new bitmap to fully transparent, so only the circle is visible.
            canvas.drawARGB(0, 0, 0, 0)

            val paint = Paint()
            paint.color = Color.parseColor("#FFFFFF")
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.isDither = true

            // The centre sits at half the size and the radius is half the width, so the circle
            // touches all four edges.
            canvas.drawCircle(
                width / 2f,
                height / 2f,
                width / 2f, paint
            )
            val markerBitmap = drawPublicMarkerPoi(
                targetBitmap,
                poi
            )
            launch { imagesPoi[poi.id.toString()] = markerBitmap }
        }
    }

    /**
     * Icon for a station. The cache key joins icon URL, status and "STATION", so one icon URL is
     * cached once per status: url + "AVAILABLE" + "STATION" and url + "OCCUPIED" + "STATION" are
     * separate entries.
     */
    private fun getImages(station: Station) {
        // Any exception while reading the icon URL counts as no icon and falls through to the
        // drawn default.
        val hasIconUrl = try {
            station.marker.category?.iconUrl != null
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
        if (hasIconUrl) {
            val cachedKey = station.marker.category?.iconUrl + station.status + "STATION"
            val bitmapFromCache = ImageCreationHelper(cachedKey).getCachedBitmap()
            if (bitmapFromCache != null) {
                launch { images[station.id.toString()] = bitmapFromCache }
            } else {
                downloadBitmap(station)
            }
        } else {
            //STATION_DEFAULT
            val width = 16.px
            val height = 16.px
            val targetBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(targetBitmap)
            canvas.drawARGB(0, 0, 0, 0)

            val paint = Paint()
            // Default colour by status. Five statuses are known, with OUT_OF_ORDER and OFFLINE
            // sharing one colour; any other status, including one the server adds later, draws
            // white.
            val colorCode = when (station.status) {
                "AVAILABLE" -> "#0CBA14"
                "OCCUPIED" -> "#004082"
                "RESERVED" -> "#EAC300"
                "OUT_OF_ORDER" -> "#A30000"
                "OFFLINE" -> "#A30000"
                else -> "#FFFFFF"
            }
            paint.color = Color.parseColor(colorCode)

            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.isDither = true

            canvas.drawCircle(
                width / 2f,
                height / 2f,
                width / 2f, paint
            )
            val markerBitmap = drawPublicMarker(
                targetBitmap,
                station
            )
            launch { images[station.id.toString()] = markerBitmap }
        }
    }

    /**
     * Loads the icon with Picasso's blocking get, which throws on the main thread; callers reach
     * this method from the AsyncTask thread. It returns early once the fragment is detached. A
     * failed download leaves no entry for this station; a successful one is scaled and decorated
     * by ImageCreationHelper before it is stored.
     */
    private fun downloadBitmap(station: Station) {
        if (context == null || !isAdded) return
        var bitmap: Bitmap? = null
        try {
            bitmap = Picasso.get()
                .load(station.marker.category!!.iconUrl).get()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (bitmap != null) {
            try {
                // Thread.run() executes the lambda on the calling thread; no new thread is
                // started. The map entry is written later on the main thread.
                Thread {
                    val image = ImageCreationHelper(station.marker.category?.iconUrl!!)
                    // Scaled with filtering to 18 units square before the marker frame is drawn
                    // around it.
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap!!,
                        18.getPx(),
                        18.getPx(),
                        true
                    )
                    val markerBitmap = image.drawImageOnMarker(scaledBitmap, station)
                    launch { images[station.id.toString()] = markerBitmap }
                }.run()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * POI counterpart of downloadBitmap; its result goes to imagesPoi.
     */
    private fun downloadBitmapPoi(poi: Poi) {
        if (context == null || !isAdded) return
        var bitmap: Bitmap? = null
        try {
            bitmap = Picasso.get()
                .load(poi.marker.category!!.iconUrl).get()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (bitmap != null) {
            try {
                Thread {
                    val image = ImageCreationHelper(poi.marker.category?.iconUrl!!)
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap!!,
                        18.getPx(),
                        18.getPx(),
                        true
                    )
                    val markerBitmap = image.drawImageOnMarkerPoi(scaledBitmap, poi)
                    launch { imagesPoi[poi.id.toString()] = markerBitmap }
                }.run()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Replaces the whole collection of the source held in mapGeoJsonSource with the current list;
     * initMapDataStyle must have run first.
     */
    private fun refreshData() {
        mapGeoJsonSource.setGeoJson(FeatureCollection.fromFeatures(mapCoordinatesList))

    }

    /**
     * Adds every icon in the map to the style under its key. Re-adding an existing name is how
     * scaleBitmap and refreshImageSelection change a marker's look. The cast relies on the fields
     * being HashMap instances. The call is skipped when the fragment is detached, the style is
     * missing or the map is empty.
     */
    private fun refreshImages(images: MutableMap<String, Bitmap?>) = launch {
        try {
            if (context == null || !isAdded) return@launch
            if (mapBoxMap?.style != null && images.isNotEmpty()) {
                mapBoxMap!!.style!!.addImages(images as HashMap<String, Bitmap>)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Same as refreshImages, used for the POI icons.
     */
    private fun refreshImagesPoi(images: MutableMap<String, Bitmap?>) = launch {
        try {
            if (context == null || !isAdded) return@launch
            if (mapBoxMap?.style != null && images.isNotEmpty()) {
                mapBoxMap!!.style!!.addImages(images as HashMap<String, Bitmap>)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Applies a stored filter. It copies the switches into the request fields, clears the features
     * so the next answer rebuilds them, and sets the filter indicator. It then refetches or, when
     * fromFilters is true, only rebuilds the filter.
     */
    private fun setMapFilters(mapFilter: MapFilter, fromFilters: Boolean = false) {

        try {
            setConnectorTypeList(mapFilter)
            setHideFaultStationOn(mapFilter)
            setShowPois(mapFilter)
            setPayableList(mapFilter)
            setMinKwPower(mapFilter)
            mapCoordinatesList.clear()

            // The indicator starts hidden, and each active filter can turn it on. The
            // hideFaultStation branch may hide it again, so the connector and power checks after
            // it run once more. With Combo on and the fault switch off the dot ends visible, and
            // with only minKwValue 11 it does too.
            view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.GONE

            if ((connectorTypesList.isNotEmpty())) {
                view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.VISIBLE
            }
            if (mapFilter.activableByAppOn) {
                view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.VISIBLE
            }
            hideFaultStation?.let {
                if (it == "true") {
                    view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.VISIBLE
                } else {
                    view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.GONE
                }
            }
            if (connectorTypesList.isNotEmpty()) {
                view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.VISIBLE
            }
            if (minKwPower > 10) {
                view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.VISIBLE
            }

            if(fromFilters){
                getViewModelDataFilters()
            } else{
                getViewModelData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Observes the stored filters for the lifetime of the view. LiveData delivers its current
     * value on subscription, so the first filter load also refetches markers; null values are
     * ignored.
     */
    private fun observeMapFilterChanges() = launch {
        roomDBViewModel.getMapFilters().observe(viewLifecycleOwner,
            { mapFilter ->
                if (mapFilter != null) {
                    setMapFilters(mapFilter)
                }
            })
    }

    /**
     * Refetch entry used by tabs, camera events, search and reloads. It rebuilds the filter and
     * asks the view model again unless a route has blocked requests. The isInitialized check
     * covers map callbacks that fire before onActivityCreated has created the view model.
     */
    private fun getViewModelData() = launch(Dispatchers.Main) {
        if (excludeGetMarkers) return@launch

        setMarkerRequest()

        if (this@MapFragment::mapViewModel.isInitialized) {
            mapViewModel.reFetch(getMarkersRequest())
        }
    }

    /**
     * Rebuilds the filter without asking for new markers.
     */
    private fun getViewModelDataFilters() = launch(Dispatchers.Main) {
        setMarkerRequest()
    }

    /**
     * Builds the filter tabs and wires the map buttons. Each tab's tag encodes its filter: null
     * for all, a positive category id, or one of the negative codes decoded in onTabSelected.
     */
    private fun initUI() {
        if (context == null) return

        this.view!!.spotViewFilter.visibility = View.GONE
        // Tab texts get a trailing space, and the first tab's tag is null, which onTabSelected
        // reads as no filter.
        val tab = this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.all) + " ").setIcon(R.drawable.ic_cat_map).setTag(null)// default mode
        // The first tab starts selected, so its icon gets the selected tint; onTabUnselected sets
        // a tab back to the primary colour.
        tab.icon?.setColorFilter(resources.getColor(R.color.colorBackground),PorterDuff.Mode.SRC_IN)
        this.view!!.tabLayout.addTab(tab)
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.highway) + " ").setIcon(R.drawable.ic_highway).setTag(8))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("HPC ").setIcon(R.drawable.ic_bolt).setTag(-3))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.favourite) + " ").setIcon(R.drawable.ic_blue_heart).setTag(-1))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("Ionity ").setIcon(R.drawable.ic_ionity).setTag(-5))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("Fastned ").setIcon(R.drawable.ic_fastned).setTag(-6))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("FreeToX ").setIcon(R.drawable.ic_f2x).setTag(-7))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText("PnC ").setIcon(R.drawable.ic_pnc_og).setTag(-8))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.green) + " ").setIcon(R.drawable.ic_leaf).setTag(-4))

        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.hospitality) + " ").setIcon(R.drawable.ic_cat_hospitality).setTag(3))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.food) + " ").setIcon(R.drawable.ic_cat_eating).setTag(4))
        this.view!!.tabLayout.addTab(this.view!!.tabLayout.newTab().setText(requireContext().resources.getString(R.string.shop) + " ").setIcon(R.drawable.ic_cat_shop).setTag(5))
        // The company tab exists only for a signed-in user whose showPillCompany is true, so
        // guests and other users never see tag -2.
        val selectedUser = requireContext().getSelectedUser()
        if (selectedUser!=null) {
            if (selectedUser.showPillCompany()) {
                this.view!!.tabLayout.addTab(
                    this.view!!.tabLayout.newTab()
                        .setText(requireContext().resources.getString(R.string.company) + " ")
                        .setIcon(R.drawable.ic_building).setTag(-2)
                )
            }
        }

        this.view!!.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
                // do nothing
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                p0?.icon?.setColorFilter(resources.getColor(R.color.colorPrimary),PorterDuff.Mode.SRC_IN)
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                // Guests may not filter: they get the login prompt and are sent back to the first
                // tab before any state changes.
                if (requireContext().getSelectedUser() == null) {
                    MaterialDialog(requireContext()).title(R.string.alert_login_register_title).message(R.string.alert_login_register_desc).apply {
                        negativeButton(R.string.ok)
                        positiveButton(R.string.login_now) {
                            fragmentEventListener?.onClickLoginGlobal()
                        }
                    }.show()
                    this@MapFragment.view!!.tabLayout.selectTab(this@MapFragment.view!!.tabLayout.getTabAt(0)) // select first tab always
                    return
                }

                p0?.icon?.setColorFilter(resources.getColor(R.color.colorBackground),PorterDuff.Mode.SRC_IN)

                // A tab switch starts from an empty map. reloadMarkers removes the marker layers
                // and clears ids and features, and every filter flag is reset so that the tag
                // below sets at most one of them.
                reloadMarkers()
                categories.clear()
                stationIds.clear()
                mapCoordinatesList.clear()

                setIsFavorite(null)
                setIsBike(null)
                areStationsCompany = false

                isFast = false
                isGreen = false
                isIonity = false
                isF2X = false
                isPnc = false
                isFastned = false

                // Tag mapping: -1 favourites, -2 company stations, -3 HPC, -4 green, -5
                // Ionity, -6 Fastned, -7 FreeToX, -8 PnC. Any other non-null tag is a category id,
                // for example 8, 3, 4 or 5, and goes into categories. A null tag, as on the first
                // tab, leaves every filter cleared.
                if (p0 != null && p0.tag != null) {
                    if (p0.tag as Int == -1) {
                        setIsFavorite("true")
                    }
                    else if (p0.tag as Int == -2) {
                        areStationsCompany = true
                    }
                    else if (p0.tag as Int == -3) {
                        isFast = true
                    }
                    else if (p0.tag as Int == -4) {
                        isGreen = true
                    }
                    else if (p0.tag as Int == -5) {
                        isIonity = true
                    }
                    else if (p0.tag as Int == -6) {
                        isFastned = true
                    }
                    else if (p0.tag as Int == -7) {
                        isF2X = true
                    }
                    else if (p0.tag as Int == -8) {
                        isPnc = true
                    }
                    else {
                        categories.add(p0.tag as Int)
                    }
                }

                getMapFilters()
                // The progress bar shown here is hidden by the next marker answer.
                showHideHorizontalProgressBar(true)
                getViewModelData()
            }
        })

        // Guests get the login prompt. Others open the filter screen with REORDER_TO_FRONT, so an
        // existing instance is reused. The result only reloads the map; the new values reach this
        // fragment through the stored-filter observer.
        view!!.filterCard.setOnClickListener {
            if (requireContext().getSelectedUser()==null) {
                MaterialDialog(requireContext()).title(R.string.alert_login_register_title).message(R.string.alert_login_register_desc).apply {
                    negativeButton(R.string.ok)
                    positiveButton(R.string.login_now) {
                        fragmentEventListener?.onClickLoginGlobal()
                    }
                }.show()
                return@setOnClickListener
            }

            if (context!=null && isAdded) {
                try {
                    val intent = Intent(this.activity, FiltersActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivityForResult(intent, FILTERS_REQUEST_CODE)
                } catch(e : Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Search is blocked for guests; preventDoubleClicks keeps a double tap from opening two
        // search screens.
        view!!.searchCard.setOnClickListener {
            if (requireContext().getSelectedUser()==null) {
                MaterialDialog(requireContext()).title(R.string.alert_login_register_title).message(R.string.alert_login_register_desc).apply {
                    negativeButton(R.string.ok)
                    positiveButton(R.string.login_now) {
                        fragmentEventListener?.onClickLoginGlobal()
                    }
                }.show()
                return@setOnClickListener
            }

            if (context!=null && isAdded) {
                preventDoubleClicks(it)
                launchSearchMapBoxFragment()
            }
        }

        // Manual refresh: empties the map and the ids, then asks again for the current area.
        view!!.refreshCard.setOnClickListener {
            if (context!=null && isAdded) {
                preventDoubleClicks(it)
                showHideHorizontalProgressBar(true)
                reloadMarkers()
                getViewModelData()
            }
        }

        // Advances the location render mode through setLocationComponent, starting from the
        // component's current mode.
        view!!.locationCard.setOnClickListener {
            if (context!=null && (isAdded || mapBoxMap!=null)) {
                try {
                    mapBoxMap?.locationComponent?.renderMode?.let { mode -> setLocationComponent(mode) }
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
        }

        view!!.zoomIn.setOnClickListener {
            if (mapBoxMap == null) return@setOnClickListener
            mapBoxMap!!.animateCamera(CameraUpdateFactory.zoomIn())
        }
        view!!.zoomOut.setOnClickListener {
            if (mapBoxMap == null) return@setOnClickListener
            mapBoxMap!!.animateCamera(CameraUpdateFactory.zoomOut())
        }

        // The mode and plan card is shown, and the trip card is hidden while keeping its layout
        // space.
        view!!.emxCard.visibility = View.VISIBLE

        view!!.planTripCard.visibility = View.INVISIBLE

        // Each list entry selects a style through MapStyleUtil. setStyle loads a fresh style
        // without this fragment's runtime sources and layers, so markers return only when the next
        // answer finds no marker source and rebuilds it.
        view!!.btnEmxMode.setOnClickListener {
            try {
                MaterialDialog(requireContext()).show {
                    listItems(R.array.emx_modes_array) { _, _, text ->
                        mapBoxMap?.setStyle(MapStyleUtil.getPlacesStylePosition(false,text.toString()))
                    }
                }
            } catch(e : Exception) {
                e.printStackTrace()
            }
        }

        // Opens the planner form, passing the last known position as lat and lon extras when there
        // is one; the result comes back under PLANNER_REQUEST_CODE.
        view!!.btnEmxPlan.setOnClickListener {
            try {
                val intent = Intent(this.activity, PlannerFormActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                if (mapBoxMap!=null) {
                    val location = mapBoxMap?.locationComponent?.lastKnownLocation
                    if (location!=null) {
                        intent.putExtra("lat", location.latitude)
                        intent.putExtra("lon", location.longitude)
                    }
                }
                startActivityForResult(intent, PLANNER_REQUEST_CODE)
            } catch(e : Exception) {
                e.printStackTrace()
            }
        }
    }

    // Opens the trip planner, passing the last known location when available.
    private fun openPlannerForm(view: View) {
        try {
            val intent = Intent(this.activity, PlannerFormActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            val location = mapBoxMap?.locationComponent?.lastKnownLocation
            if (location!=null) {
                intent.putExtra("lat", location.latitude)
                intent.putExtra("lon", location.longitude)
            }
            startActivityForResult(intent, PLANNER_REQUEST_CODE)
        } catch(e : Exception) {
            e.printStackTrace()
        }
    }

    private fun openBarScanner(view: View) {
        showBarScanner()
    }

    /**
     * Handles the autocomplete, filter and planner results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK &&
            (requestCode == AUTOCOMPLETE_REQUEST_CODE_DESTINATION ||
                requestCode == AUTOCOMPLETE_REQUEST_CODE_ORIGIN ||
                requestCode == AUTOCOMPLETE_REQUEST_CODE_SEARCH)) {

            // Retrieve selected location's CarmenFeature
            val selectedCarmenFeature = PlaceAutocomplete.getPlace(data)

            hideSoftKeyboard(activity)

            // A place without a centre, or a detached fragment, ends the method here. Filter and
            // planner results never reach this branch, because their request codes differ.
            if (selectedCarmenFeature.center() == null || context == null) return

            // Rule.SEARCH
            if (requestCode == AUTOCOMPLETE_REQUEST_CODE_SEARCH) {
                // Free search. With a bounding box, the camera fits it with padding 20 and
                // refetches when the animation ends or is cancelled; without one, the camera zooms
                // to the centre. Either way a place sheet with the distance is shown and the place
                // becomes the destination.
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

                    // LatLngBounds.from takes north, east, south and west, in that order.
                    mapBoxMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(bBox.north(), bBox.east(), bBox.south(), bBox.west(),), 20),
                        callback
                    )
                }
                else {
                    selectedCarmenFeature.center()?.let { placeSelected(it.latitude(), it.longitude()) }
                }

                selectedCarmenFeature.placeName()?.let { name ->
                    val location = Location(name)
                    selectedCarmenFeature.center()?.apply {
                        location.latitude = latitude()
                        location.longitude = longitude()
                    }
                    val dist = calculateDistance(location)
                    launchBottomSheetPlaceSelected(dist, selectedCarmenFeature)
                }

                selectedDestination = selectedCarmenFeature
                getViewModelData()
            }
            else if (requestCode == AUTOCOMPLETE_REQUEST_CODE_DESTINATION) {
                // A route is requested once both origin and destination are set; with only one
                // set, calculateDirectionRoute does nothing.
                selectedDestination = selectedCarmenFeature
                calculateDirectionRoute()
            }
            else if (requestCode == AUTOCOMPLETE_REQUEST_CODE_ORIGIN) {
                selectedOrigin = selectedCarmenFeature
                calculateDirectionRoute()
            }
        }

        // Reloads whatever the result code; the filter values themselves arrive through the
        // stored-filter observer.
        if (requestCode == FILTERS_REQUEST_CODE) {
            reloadMarkers()
        }

        if (requestCode == PLANNER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A missing extra parses as "{}", giving a response with null fields; showRouteOnMap
            // then returns at the missing polyline.
            val jsonResponse = data?.getStringExtra("BenomadResponse") ?: "{}"
            try {
                val gson = Gson()
                val breponse = gson.fromJson(jsonResponse, BeNomadPlannerResponse::class.java)
                showPlannerBottomSheet(jsonResponse)
                showRouteOnMap(breponse)
                // The error dialog appears only for an empty logTag; a null logTag compares as not
                // true and shows nothing.
                if (breponse.logTag?.isEmpty() == true) {
                    MaterialDialog(requireContext())
                        .title(R.string.plan_error_tit)
                        .message(R.string.plan_error_desc)
                        .positiveButton(R.string.ok).show()
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Disables the view for 300 ms, so a second tap within that time is ignored.
     */
    private fun preventDoubleClicks(view: View) {
        view.isEnabled = false
        view.postDelayed({ view.isEnabled = true }, 300L)
    }

    /**
     * Guests get a login prompt. Users without the advanced function are sent to the amenities
     * screen, and the others switch the location view into GPS mode.
     */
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
     * Same gate as onAdvancedButtonClick, but users with the advanced function open the planner
     * form with their last position.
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
                    fragment.mapBoxMap?.locationComponent?.lastKnownLocation?.let { loc ->
                        plannerIntent.putExtra("lat", loc.latitude)
                        plannerIntent.putExtra("lon", loc.longitude)
                    }
                    fragment.startActivityForResult(plannerIntent, fragment.PLANNER_REQUEST_CODE)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * FreeMode searches for a place. From and To pick the origin or destination request code and
     * offer the current position as a first suggestion.
     */
    enum class SearchPlaceModeType {
        FreeMode,
        From,
        To
    }

    /**
     * Needs a focused view for its window token; without focus nothing is done.
     */
    fun hideSoftKeyboard(activity: FragmentActivity?) {
        if (activity == null || activity.currentFocus == null) return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }

    /**
     * Opens SearchActivity with full-screen autocomplete options: up to 10 results of the
     * locality, address and place types. The extra keys are the place plugin's own, and the
     * request code decides which field the result fills.
     */
    fun launchSearchMapBoxFragment(mode: SearchPlaceModeType = SearchPlaceModeType.FreeMode) {
        try {
            var reqCode = AUTOCOMPLETE_REQUEST_CODE_SEARCH
            var injectedItem: CarmenFeature? = null

            // Rule.PLANNER
            if (mode == SearchPlaceModeType.From) {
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

            // Set only when a last known location exists, since getMyPositionCarmenFeature returns
            // null otherwise.
            if (injectedItem != null) {
                innerOption.addInjectedFeature(injectedItem)
            }

            val options = innerOption.build(PlaceOptions.MODE_FULLSCREEN)

            val searchIntent = Intent(requireContext(), SearchActivity::class.java)
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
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
            // distanceTo gives metres; the division and toInt truncate, so 12 999 m shows as 12
            // km.
            return (pos.distanceTo(location) / 1000).toInt()
        }
        return 0
    }

    /**
     * Moves the camera to the point at zoom 15 and refetches markers when the move ends; a
     * cancelled move refetches nothing.
     */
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

            mapBoxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0), callback)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the place sheet with the feature and its distance, and raises the loading bar to 20.
     */
    private fun launchBottomSheetPlaceSelected(dist: Int, selectedCarmenFeature: CarmenFeature) {
        val sheet = PlaceNameFragment()
        sheet.mapFragment = this
        sheet.carmenFeature = selectedCarmenFeature
        sheet.dist = dist
        sheet.show((context as MainActivity).supportFragmentManager, "PlaceNameFragment")
        slideUpLoadingBar(20)
    }

    /**
     * Light style unless the system reports night mode; an undefined night mode also keeps the
     * light style.
     */
    private fun getStyle(): Style.Builder {
        var sStyle = Style.Builder().fromUri("mapbox://styles/map-account/light-style")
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

    /**
     * Configures the map once it is ready. Inside the style callback the order matters:
     * showLocation needs the loaded style, getMyLocation then centres on the last fix, and the map
     * view stays hidden until showMapAfterDelay shows it again. The listeners forward taps, camera
     * idle and camera moves to this fragment.
     */
    private fun initMap() {
        val mapView = requireView().findViewById<MapView>(R.id.mapView)

        mapView.getMapAsync {
            mapBoxMap = it
            mapBoxMap?.uiSettings?.isCompassEnabled = true
            mapBoxMap?.uiSettings?.setCompassMargins(0, 70.getPx(), 15.getPx(), 0)
            mapBoxMap?.uiSettings?.isLogoEnabled = false
            mapBoxMap?.uiSettings?.isAttributionEnabled = false
            mapBoxMap?.setStyle(getStyle()) { style ->
                showLocation(style)
                getMyLocation()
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

    /** A tap on the map: the station or POI under it opens its sheet. */
    private fun handleMapClick(fragment: MapFragment, point: LatLng): Boolean = fragment.onMapClick(point)

    /** The camera stopped: the visible area is kept, and the markers of a moved map are asked for. */
    private fun handleCameraIdle(fragment: MapFragment) {
        fragment.onCameraIdle()
        fragment.requestDataIfAllowed()
    }

    /** The camera moves: the visible area follows it. */
    private fun handleCameraMove(fragment: MapFragment) {
        fragment.mapBoxMap?.let { fragment.setLatLngBounds(it) }
    }

    /** After the style loaded: the map shows again, centred, once its view settled. */
    private suspend fun initMapCoroutine(fragment: MapFragment) {
        fragment.showMapAfterDelay()
    }

    /** The login screen, through the host activity. */
    internal fun openLoginActivity() {
        fragmentEventListener?.onClickLoginGlobal()
    }

    /**
     * Selects the text the loading bar shows; LoadingMarker is the default.
     */
    internal enum class LoadingBarMode {
        LoadingMarker,
        LoadingStation,
        LoadingPoi,
        LoadingRoute,
    }

    /**
     * Finds rendered features of the marker layer at the tapped point and acts on the first one.
     * Its icon is remembered; guests get a prompt, and signed-in users get station or POI details
     * after any pending call of the same kind is cancelled. Returns true, so the map treats the
     * tap as handled; a tap on empty map does nothing.
     */
    private fun onMapClick(latLng: LatLng): Boolean {
        if (isAdded) {
            context
        }

        try {
            val screenPoint =
                mapBoxMap!!.projection.toScreenLocation(latLng)
            val features: List<Feature> = mapBoxMap!!.queryRenderedFeatures(screenPoint, "map-data-layer")
            if (features.isNotEmpty()) {
                // The id property is numeric text for both kinds; toInt throws for anything else,
                // and the catch below swallows it.
                val stationId: String = features[0].getStringProperty("id")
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
                        // Only station taps offer to continue without registering; a guest tapping
                        // a POI just gets the prompt.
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
        return true
    }

    /**
     * Consumes the gate, so one answer allows one camera-driven refetch.
     */
    private fun requestDataIfAllowed() {
        if (canMakeRequest) {
            showHideHorizontalProgressBar(true)
            getViewModelData()
            canMakeRequest = false
        }
    }

    /**
     * Caches the settled bounds, then drops an unfinished station details call, so moving the map
     * right after a tap discards that tap's sheet.
     */
    private fun onCameraIdle() {
        mapBoxMap?.let{
            setLatLngBounds(it)
        }
        stationDetailsCall?.let{
            if (!it.isCanceled ) {
                it.cancel()
            }
        }
    }

    /**
     * Remembers the tapped marker's current icon, so refreshImageSelection can restore it.
     */
    private fun getNonSelectedBitmap (selectedBitmapId: String) {
        nonSelectedBitmap = images[selectedBitmapId]
        this.selectedBitmapId = selectedBitmapId
    }

    /**
     * Re-adds the feature's icon at 60 units square under the same name, which enlarges that
     * marker.
     */
    private fun scaleBitmap (feature: Feature) {
        val stationId: String = feature.getStringProperty("id")
        images[stationId]?.let {
            val stationIcon: Bitmap = Bitmap.createScaledBitmap(it, getPx(60), getPx(60), true)
            images.put(stationId, stationIcon )
            refreshImages(images)
        }
    }

    /**
     * Puts the remembered icon back under the remembered id; this needs both values and a ready
     * map.
     */
    fun refreshImageSelection() {
        selectedBitmapId?.let{ selectedBitmapId ->
        nonSelectedBitmap?.let { nonSelectedBitmap ->
            mapBoxMap?.let { map ->
                images.put(selectedBitmapId, nonSelectedBitmap)
                refreshImages(images)
            }
        }
        }
    }

    /**
     * Loads POI details through a fresh view model and keeps the call so it can be cancelled.
     * Responses 400 to 404 also log the stored user out: 401 does, 405 does not. A body opens
     * PoiDetailsFragment with the response JSON and raises the loading bar, and an error body
     * shows its title and description. fromDeepLink also centres the camera on the POI at zoom 17.
     */
    fun getPoiDetails(payloadRequest: PayloadRequest, fromDeepLink: Boolean = false) {
        showHideHorizontalProgressBar(true, LoadingBarMode.LoadingPoi)
        poiViewModel =
            PoiViewModel(PoiDetailsRepositoryImpl(ApiService(requireContext())))
        poiDetailsCall = poiViewModel.getPoiDetails(payloadRequest)
        poiDetailsCall!!.enqueue(object : Callback<PoiDetailsResponse> {
            override fun onResponse(call: Call<PoiDetailsResponse>,
                                    response: Response<PoiDetailsResponse>) {
                showHideHorizontalProgressBar(false)

                // Client errors force a logout of the stored user
                if (response.code() in 400..404 && isAdded) {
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

                if (response.body() != null && isAdded && context != null) {

                    if (response.isSuccessful) {
                        try {

                            // A null payload throws here and is swallowed by the catch, so no
                            // sheet opens.
                            selectedPoi =  response.body()!!.payload!!
                            val passengersListJson = com.google.gson.GsonBuilder()
                                .create()
                                .toJson(response.body())

                            detailsFragment?.dismiss()
                            detailsFragment = PoiDetailsFragment.newInstance(
                                selectedPoi!!.id, passengersListJson, false
                            )
                            (detailsFragment as PoiDetailsFragment).mapFragment = this@MapFragment

                            (detailsFragment as PoiDetailsFragment)
                                .show((context as MainActivity).supportFragmentManager,
                                    "PoiDetailsFragment")
                            slideUpLoadingBar(185)
                            isStationDetailsOpened = true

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

            // Network failure or cancellation: hides the progress bar and restores the tapped
            // icon.
            override fun onFailure(call: Call<PoiDetailsResponse>, t: Throwable) {
                showHideHorizontalProgressBar(false)
                refreshImageSelection()
            }
        })
    }

    /**
     * Station counterpart of getPoiDetails, without the forced logout. A detached fragment or a
     * missing body shows only the error body, if there is one, and stops.
     */
    fun getStationDetails(
        payloadRequest: PayloadRequest,
        fromDeepLink: Boolean = false
    ) {

        showHideHorizontalProgressBar(true, LoadingBarMode.LoadingStation)

        stationViewModel = StationViewModel(stationDetailsRepositoryImpl = StationDetailsRepositoryImpl(
            apiService = ApiService(
                context = requireContext()
            )
        ))
        stationDetailsCall = stationViewModel?.getStationDetails(payloadRequest = payloadRequest)

        stationDetailsCall!!.enqueue(object : Callback<StationDetailsResponse> {
            override fun onFailure(call: Call<StationDetailsResponse>, t: Throwable) {
                showHideHorizontalProgressBar(false)
                refreshImageSelection()
            }

            override fun onResponse(
                call: Call<StationDetailsResponse>,
                response: Response<StationDetailsResponse>
            ) {
                showHideHorizontalProgressBar(false)

                if (response.body() == null || !isAdded || context == null) {
                    if (response.errorBody() != null) {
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
                        selectedStation = response.body()!!.payload!!
                        val stationDetailJson = GsonBuilder().create().toJson(response.body())
                        // Replaces any open sheet; the new one gets this fragment so it can call
                        // back.
                        detailsFragment?.dismiss()
                        detailsFragment =
                            StationDetailsFragment.newInstance(
                                (selectedStation!!.id),
                                stationDetailJson,
                                isFromNavigation = false
                            ) as SuperBottomSheetFragment
                        (detailsFragment as StationDetailsFragment).mapFragment = this@MapFragment

                        (detailsFragment as StationDetailsFragment).show(
                            (context as MainActivity).supportFragmentManager,
                            "StationDetailsFragment"
                        )
                        slideUpLoadingBar(185)
                        isStationDetailsOpened = true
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
     * Animates the loading bar's bottom margin to the given size over 400 ms, and
     * AnticipateInterpolator pulls it back slightly before it moves. slideDownLoadingBar returns
     * the bar to 15, and slideDownLeftCard returns the left card to 20.
     */
    fun slideUpLoadingBar(to: Int) {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.loadingBar))
            .bottomMargin(getPx(to))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    fun slideDownLoadingBar() {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.loadingBar))
            .bottomMargin(getPx(15))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    /**
     * Same animation, applied to the left card.
     */
    fun slideUpLeftCard(to: Int) {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.leftCard))
            .bottomMargin(getPx(to))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    fun slideDownLeftCard() {
        ViewPropertyObjectAnimator
            .animate(requireView().findViewById<CardView>(R.id.leftCard))
            .bottomMargin(getPx(20))
            .setDuration(400L)
            .setInterpolator(AnticipateInterpolator())
            .start()
    }

    /**
     * Details requests use the device language, for example "de" on a German device, unlike marker
     * requests.
     */
    fun setStationDetailsPayloadRequest(stationId: Int): PayloadRequest {
        return PayloadRequest(
            language = Locale.getDefault().language,
            apiMethod = "getStationDetail",
            markerRequestPayload = setStationDetailsRequest(stationId)
        )
    }

    fun setPoiDetailsPayloadRequest(poiId: Int): PayloadRequest {
        return PayloadRequest(
            language = Locale.getDefault().language,
            apiMethod = "getPoiDetail",
            markerRequestPayload = setPoiDetailsRequest(poiId)
        )
    }

    private fun setStationDetailsRequest(stationId: Int): StationDetailsRequest {
        return StationDetailsRequest(
            id = stationId
        )
    }

    /**
     * POI details reuse StationDetailsRequest; only the method name differs.
     */
    private fun setPoiDetailsRequest(poiId: Int): StationDetailsRequest {
        return StationDetailsRequest(
            id = poiId
        )
    }

    // location
    private fun showLocation(style: Style) {
        // Activates the location component with default options and the given style, then tracks
        // the GPS position in normal render mode. Without a map, a context or location permission,
        // nothing happens.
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
            it.locationComponent.cameraMode = CameraMode.TRACKING_GPS

        }
    }

    /**
     * Moves to the last fix at zoom 14 on the UI thread, since callers may run off it, then
     * refetches for the new area; without a fix it does nothing.
     */
    internal fun centermap() {
        try {
            val location: Location? = mapBoxMap?.locationComponent?.lastKnownLocation
            if (location != null) {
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

        // Advances the render mode one step. Signed-in users cycle NORMAL, COMPASS, GPS and back
        // to NORMAL. Guests cycle only between NORMAL and COMPASS; from GPS they are also shown
        // the login prompt, whose button opens the profile tab.
        if (getSelectedUser(requireContext()) == null) {

            // Without a selected user, switching into GPS mode asks to log in
            when (renderMode) {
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
     * Updates the location button for the new mode. NORMAL points the arrow, tints it primary,
     * hides the zoom buttons, resets the tilt to 0 at zoom 15, and empties and hides the marker
     * list. GPS tilts the camera to 65 at zoom 15, shows the zoom buttons and builds the marker
     * list. COMPASS only rotates the arrow to 15 degrees.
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

                cameraPosition(15.0, 65.0)

                initMapmarkersAdapter()
            }
        }

    }

    /**
     * Applies a render mode to the map, then the matching camera mode and button state; without a
     * map nothing changes.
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
     * COMPASS follows position and bearing, GPS follows the GPS track, and NORMAL stops camera
     * tracking.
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

    /**
     * Runs on the coroutine scope, so the adapter is notified on the UI thread even when called
     * from the background builders.
     */
    private fun notifyMarkersAdapter(): Job = launch {
        markersAdapter?.notifyDataSetChanged()
    }

    /**
     * Builds the marker list once. It needs a last fix, a map, a context and a loaded style, and
     * does nothing while an adapter exists. The list receives mapCoordinatesList and the current
     * position, and tapping an entry loads station details for its id.
     */
    private fun initMapmarkersAdapter() {
        val myLocation = mapBoxMap?.locationComponent?.lastKnownLocation ?: return
        if (mapBoxMap == null || context == null || markersAdapter != null) return
        val style = mapBoxMap?.style ?: return
        markersAdapter = MapMarkersAdapter(requireContext(), mapCoordinatesList,
                style, LatLng(myLocation.latitude, myLocation.longitude))
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).adapter = markersAdapter

        markersAdapter?.onMarkerClick = {
            if (isAdded && context != null){
                val stationId = it.getStringProperty("id")
                getStationDetails(setStationDetailsPayloadRequest(stationId.toInt()))
            }
        }
    }

    /**
     * Hides the list and drops the adapter, so the next switch to GPS builds a new one.
     */
    private fun hideMarkersAdapter() {
        requireView().findViewById<RecyclerView>(R.id.markersRecyclerView).visibility = View.GONE
        markersAdapter = null
    }

    /**
     * Animates to the last fix with the given tilt and zoom; without a fix nothing moves.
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
     * Adds the route line layer over the directions source: round caps, miter joins, width 12,
     * nearly opaque. A layer with that id already present raises CannotAddLayerException, which is
     * only logged.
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
     * Removes the route layer but keeps its source, drops the route and lets marker requests run
     * again.
     */
    fun clearLine(){
        mapBoxMap?.style?.getLayer(DIRECTIONS_LINE_LAYER_ID)?.let {mapBoxMap?.style?.removeLayer(it) }
        currentRoute = null
        excludeGetMarkers = false
    }

    /**
     * Two point features, from and to; calculateDirectionFromTo replaces them with the route line
     * right after setting them.
     */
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
     * Empties the map: ids and features are cleared, and the marker and route layers and sources
     * are removed, so the next answer takes the full-build path. Progress stays visible until that
     * answer.
     */
    fun reloadMarkers(){
        showHideHorizontalProgressBar(true)
        stationIds.clear()
        poisIds.clear()
        mapCoordinatesList.clear()
        removeMarkerStyle()
    }

    /**
     * The station as a route end. Its point and centre sit at its coordinates, with 0.0 when they
     * are missing, and its place name reads "city, street number", for example "Berlin, Main
     * Street 5". Missing address parts print as "null" through string templates, and any error
     * gives null.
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

    /** The point of interest [poi] as a route's end: at its coordinates, named by its name. */
    fun getPoiCarmenFeature(poi: PoiDetails): CarmenFeature {
        val longitude = poi.coordinates?.longitude ?: 0.0
        val latitude = poi.coordinates?.latitude ?: 0.0
        return CarmenFeature.builder().text(poi.name ?: "")
            .geometry(Point.fromLngLat(longitude, latitude)).rawCenter(doubleArrayOf(longitude, latitude))
            .placeName(poi.name ?: "").id("${poi.id}").properties(JsonObject()).build()
    }

    /**
     * The current position as a route end, with id "my-position"; null without a last fix or on
     * error.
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

    /**
     * Swaps the two ends. also keeps the old destination as its value while it sets the
     * destination to the old origin, and that old destination is then assigned to the origin, so
     * (A, B) becomes (B, A).
     */
    fun switchOriginAndDestination(){
        selectedOrigin = selectedDestination.also { selectedDestination = selectedOrigin }
    }

    /**
     * Requests a driving route and shows it, after dismissing the previous route sheet. On success
     * the first route becomes currentRoute, the line source gets its geometry, the camera fits the
     * simplified route with padding 100, and a route sheet opens with both addresses. An answer
     * with no routes, a failure or a detached fragment only hides the progress bar.
     */
    fun calculateDirectionFromTo(fromLongitude: Double, fromLatitude: Double,fromAddress: String?, toLongitude: Double, toLatitude: Double, toAddress: String?) {
        showHideHorizontalProgressBar(true, LoadingBarMode.LoadingRoute)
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
                    if (response.body()!!.routes().size < 1 ) {
                        return
                    }else {
                        currentRoute = response.body()!!.routes()[0]
                    }

                    try {
                        var source: GeoJsonSource? = null
                        mapBoxMap?.style?.also {
                            source = it.getSourceAs(DIRECTIONS_LINE_SOURCE_ID)
                            if (it.getLayer(DIRECTIONS_LINE_LAYER_ID) == null) {
                                drawLineOnMap(it)
                            }
                        }


                        if (source != null) {
                            // The route geometry is a precision-6 polyline, so it is decoded with
                            // Constants.PRECISION_6 and replaces the two-point collection set just
                            // before.
                            source!!.setGeoJson(betweenPointsCollection(fromLongitude, fromLatitude, toLongitude, toLatitude))

                            val polyLineString = LineString.fromPolyline(response.body()!!.routes()[0].geometry()!!, Constants.PRECISION_6)
                            source!!.setGeoJson(
                                Feature.fromGeometry(polyLineString)
                            )

                            // Reduce the route to fewer points before fitting the camera to it
                            val simplify = Simplify<Point>(arrayOf(), mapboxPointExtractor)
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
                            // Padding 100 on every side keeps the whole simplified route inside
                            // the view.
                            mapBoxMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100), BoundsAnimationCallback(this@MapFragment))
                        }

                        val route = response.body()!!.routes()[0]
                        // The route sheet needs both addresses; calls from this class pass ""
                        // instead of null.
                        if (context == null || fromAddress == null || toAddress == null) return
                        // Stored in StaticMarkers.directionsRoute for code outside this fragment
                        // to read.
                        StaticMarkers.directionsRoute = route

                        navFragment = NavigationInfoFragment.newInstance(fromAddress, toAddress)
                        (navFragment as NavigationInfoFragment).mapFragment = this@MapFragment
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

    /**
     * Callback for the route fit; both outcomes do nothing.
     */
    private inner class BoundsAnimationCallback(val fragment: MapFragment): MapboxMap.CancelableCallback {
        override fun onFinish() { }
        override fun onCancel() { }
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
        // Driving profile with metric voice units. Origin and destination are given longitude
        // first, and the access token comes from the string resources.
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
        // Builds a web directions link with origin and destination as "lat,lng", using 0.0 for a
        // missing centre; the empty path segment makes the path end in "dir/". Nothing happens
        // unless both ends are set.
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
        // The item index picks the app: 0 opens Google Maps and 1 opens Waze.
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
        // Opens directions for both ends in the Google Maps app by its package name; when that app
        // is missing, its store page opens instead. Both ends and both centres must be non-null.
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
        // Waze gets only the destination, at zoom 17 with navigation started; without the app, its
        // store page opens.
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
        // Routes between the selected ends, passing 0.0 and "" for a missing centre or name;
        // nothing happens unless both ends are set.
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
        // Opens the planner form with both ends as JSON waypoints in the origin and destination
        // extras, and the last fix as lat and lon. A waypoint that fails to serialize is left out
        // of the intent.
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

        // Handles "route" intents in priority order: launchRoute opens the navigator choice,
        // location re-activates the location display, and anything else plans a route from the
        // current position. "code" intents open a non-empty coupon link. Each handled extra is
        // removed from the intent after use.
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

                        // INITIAL ROUTE PLAN FROM CURRENT POSITION TO THE POI WHOSE SHEET ASKED,
                        // OR ELSE TO THE SELECTED STATION
                        val poi = selectedPoi.takeIf { intent.hasExtra("poiId") }
                        val station = selectedStation.takeIf { !intent.hasExtra("poiId") }
                        if (poi != null || station != null) {
                            // A missing last fix makes the origin null, and arrayIfNoNulls then
                            // stops the route.
                            selectedOrigin = getMyPositionCarmenFeature()
                            selectedDestination = poi?.let { getPoiCarmenFeature(it) } ?: station?.let { getStationCarmenFeature(it) }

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
        // From API 33 the platform call takes the export flag directly; below that, ContextCompat
        // applies the same setting. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        // One receiver serves both filters, so the single unregisterReceiver in onDestroyView
        // removes both registrations.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(broadcastReceiver, routeIntent, Context.RECEIVER_NOT_EXPORTED)
                requireContext().registerReceiver(broadcastReceiver, codeIntent, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ContextCompat.registerReceiver(requireContext(), broadcastReceiver, routeIntent, ContextCompat.RECEIVER_NOT_EXPORTED)
                ContextCompat.registerReceiver(requireContext(), broadcastReceiver, codeIntent, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /*
    * LOADING PROGRESS CARD
    * */
    internal fun showHideHorizontalProgressBar(show: Boolean, mode: LoadingBarMode = LoadingBarMode.LoadingMarker) {

        // Callable from any thread: the view is checked first and the change is posted to the UI
        // thread. Showing sets the text for the mode, marker loading by default; hiding just
        // removes the bar.
        if(view?.findViewById<CardView>(R.id.loadingBar) != null) {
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
        // Three customization types each swap in their own logo; any other type, or a guest, keeps
        // the layout's logo.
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
        // MapView must receive the host's lifecycle events; each override forwards its event, and
        // the location component also gets start and stop.
        super.onStart()
        if (requireView().findViewById<MapView>(R.id.mapView) != null) requireView().findViewById<MapView>(R.id.mapView).onStart()
        mapBoxMap?.locationComponent?.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // view?. is needed here because onDestroy runs after onDestroyView, when the view may
        // already be gone.
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    /**
     * Unregisters the receiver before the view goes, then destroys the map view while requireView
     * still works inside onDestroyView.
     */
    override fun onDestroyView() {
        try {
            broadcastReceiver?.let { requireContext().unregisterReceiver(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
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
        // Lets the map view store its camera and state in the fragment's bundle.
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    /**
     * With fine or coarse permission, asks the location engine for its last fix; if there is one,
     * the map centres there at zoom 15 and refetches. Failures are only logged.
     */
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
                mapBoxMap?.locationComponent?.locationEngine?.getLastLocation(object :
                    LocationEngineCallback<LocationEngineResult> {
                    override fun onSuccess(result: LocationEngineResult?) {
                        result?.apply {
                            locations?.let { locations ->
                                if (locations.size > 0) {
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

    /**
     * Opens the planner results sheet with the raw JSON; the host must be MainActivity.
     */
    private fun showPlannerBottomSheet(json: String) {

        val fragment = PlannerResultsFragment.newInstance(json)
        fragment.mapFragment = this

        val supportFragmentManager = (context as MainActivity).supportFragmentManager
        fragment.show(supportFragmentManager, "PlannerResultsFragment")
    }

    /**
     * Draws a planner result. The polyline is decoded at precision 5, stored as currentRoute
     * re-encoded at precision 6, and the markers reload for it. The route line, the start and stop
     * circles and the charging-stop circles are then added as planner-* sources and layers, and
     * the camera fits the simplified line with padding 175. resetPlannerLayers must remove these
     * ids before another plan is drawn, because adding an existing id throws and
     * onActivityResult's catch would stop the drawing part-way.
     */
    private fun showRouteOnMap(plannerResponse: BeNomadPlannerResponse) {

        val shapeString = plannerResponse.route?.encodedPolyline ?: return
        val decoded = com.mapbox.geojson.utils.PolylineUtils.decode(shapeString, 5)

        val lineString = LineString.fromLngLats(decoded)
        mapBoxMap?.apply {


            // The planned route: its shape at precision 6, as getRequestRoute reads it, and the
            // journey's distance and duration.
            currentRoute = DirectionsRoute.builder()
                .geometry(com.mapbox.geojson.utils.PolylineUtils.encode(decoded, 6))
                .distance(plannerResponse.journey?.distance ?: 0.0)
                .duration(plannerResponse.journey?.duration ?: 0.0)
                .build()
            StaticMarkers.directionsRoute = currentRoute
            reloadMarkers()
            getViewModelData()




            val style = style
            style?.apply {

                val whiteColor = Color.parseColor("#ffffff")
                val colorAccent = Color.parseColor("#00B0FF")

                // The full, unsimplified line is drawn; only the camera fit uses the simplified
                // points.
                addSource(GeoJsonSource("planner-line-source", FeatureCollection.fromFeature(
                    Feature.fromGeometry(
                        lineString
                    )
                )))

                val roadLayer = LineLayer("planner-line-layer", "planner-line-source")
                roadLayer.setProperties(
                    lineCap(Property.LINE_CAP_ROUND),
                    lineJoin(Property.LINE_JOIN_MITER),
                    lineOpacity(0.95f),
                    lineWidth(11f),
                    lineColor(colorAccent)
                )

                addLayer(roadLayer)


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

                // Bounds built from the simplified points, which still include the start and the
                // end.
                val boundsLine = LatLngBounds.Builder().includes(list).build()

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

                    val poinsStartLayer = CircleLayer("planner-origin-layer", "planner-origin-source")
                    poinsStartLayer.setProperties(
                        circleColor(colorAccent),
                        circleStrokeColor(whiteColor),
                        circleRadius(10f),
                        circleStrokeWidth(2f)
                    )
                    addLayer(poinsStartLayer)
                }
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

                // route is non-null here, because the method returned earlier when there was no
                // polyline. Each step point becomes one white circle with an accent outline,
                // slightly smaller than the start and stop markers.
                plannerResponse.route.stepPoints?.apply {
                    var poiList = arrayListOf<Feature>()

                    this.forEach {

                        val feature = Feature.fromGeometry(
                            Point.fromLngLat(
                                it.longitude?.toDouble() ?: 0.0,
                                it.latitude?.toDouble() ?: 0.0
                            )
                        )
                        poiList.add(feature);
                    }

                    val poisSource = FeatureCollection.fromFeatures(poiList)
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
     * Undoes a planner result. It clears the route and the request block, removes the shared route
     * and removes all four planner layers before their sources. It then reloads and refetches the
     * markers, which happens only when a style is loaded.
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

            reloadMarkers()
            getViewModelData()

        }

    }

    /**
     * Signed-in users confirm and then open the scanner; guests get the login prompt, whose button
     * selects the profile tab in the bottom navigation.
     */
    private fun showBarScanner() {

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
                            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    show()
                }
            return

        }

        MaterialDialog(requireContext())
            .title(R.string.alert_login_register_title)
            .message(R.string.alert_login_register_desc)
            .apply {
                negativeButton(R.string.ok)
                positiveButton(R.string.login_now) {
                    (this@MapFragment.context as MainActivity).apply {
                        findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId =
                            R.id.profilesFragment
                    }
                }
                show()
            }
    }

    /** The points-of-interest switch hides them: "false" is sent, else nothing and the server shows them. */
    private fun setShowPois(mapFilter: MapFilter) {
        shouldShowPois = if (mapFilter.poiOn) "false" else null
    }
}
