package com.elvotra.route220.viewcontrollers.fragments.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.elvotra.route220.models.responses.markers.Poi
import com.elvotra.route220.models.responses.markers.Station
import com.elvotra.route220.util.StaticMarkers
import com.elvotra.route220.util.drawPublicMarker
import com.elvotra.route220.util.drawPublicMarkerPoi
import com.elvotra.route220.util.px
import com.elvotra.route220.util.ImageCreationHelper
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware

class MapFragment : BaseFragment(), KodeinAware {

    internal lateinit var mapCoordinatesList: MutableList<Feature>
    internal lateinit var stationIds: ArrayList<Int>
    internal lateinit var poisIds: ArrayList<Int>
    private var excludeGetMarkers = false

    private var mapBoxMap: MapboxMap? = null
    private lateinit var mapViewModel: MapViewModel
    private var latLngBounds: LatLngBounds? = null
    private lateinit var mapGeoJsonSource: GeoJsonSource
    private var canMakeRequest: Boolean = false
    private var currentRoute: DirectionsRoute? = null

    private fun setLatLngBounds(mapBoxMap: MapboxMap) {
        latLngBounds = mapBoxMap.projection.visibleRegion.latLngBounds
        (activity as MainActivity).setCurrentMapBounds(latLngBounds)
    }

    private fun getMarkers() = launch {
        val s = mapViewModel.mapModel.await()
        s.observe(this@MapFragment, Observer {
            if (it == null) return@Observer
            if (it.markerPayload == null) return@Observer

            canMakeRequest = true

            val stations = it.markerPayload.stations
            val pois = it.markerPayload.pois

            if (stations == null || pois == null || mapBoxMap == null) return@Observer
            if (currentRoute != null) {
                excludeGetMarkers = true
            }
            try {
                // First load builds the data source, later loads only update it
                mapBoxMap?.style?.apply {
                    // The source id "map-data-source" decides the path: absent means the first
                    // load builds features and the style, present means features are appended and
                    // pushed with setGeoJson.
                    if (getSource("map-data-source") == null) {
                        // Feature and bitmap building runs on a background thread; style changes
                        // are made later inside launch via backToUIThread or updateStyle.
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


    private fun getMarkersFromCollection(stationCollection: List<Station>, pois: List<Poi>) {
        for (s: Station in stationCollection) {
            setMapCoordinates(s)
            stationIds.add(s.id)
        }
        for (p: Poi in pois) {
            setMapCoordinatesPoi(p)
            poisIds.add(p.id)
        }
        // Only after every station and POI has been turned into a feature is the source created,
        // so FeatureCollection.fromFeatures sees the complete list.
        backToUIThread()
    }

    private fun backToUIThread() = launch {
        try {
            mapBoxMap?.style?.apply {
                // Checked again here because another load may have created the source between the
                // background work starting and this coroutine running; adding the same source id
                // twice would throw.
                if (getSource("map-data-source") == null) {
                    initMapDataStyle(this)
                }
            }
            refreshImages(images)
            refreshImagesPoi(imagesPoi)
            notifyMarkersAdapter()
            showHideHorizontalProgressBar(false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun initMapDataStyle(style: Style) {
        initSource()
        // The source is added before the layer that references "map-data-source" by id.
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

        style.addSource(
            GeoJsonSource(
                "directions_line_source_id", GeoJsonOptions().withLineMetrics(
                    true
                )
            )
        )
        drawLineOnMap(style)
    }

    private fun initSource() {
        mapGeoJsonSource =
            GeoJsonSource("map-data-source", FeatureCollection.fromFeatures(mapCoordinatesList))
    }

    /**
     * Features are appended to mapCoordinatesList and ids to stationIds and poisIds without
     * removing earlier entries, so a station returned in two loads appears twice.
     */
    private fun updateCoordinatesFromStations(stationCollection: List<Station>, pois: List<Poi>) {
        for (s: Station in stationCollection) {
            updateCoordinates(s)
            stationIds.add(s.id)
        }
        for (p: Poi in pois) {
            updateCoordinatesPoi(p)
            poisIds.add(p.id)
        }
        updateStyle()
        showHideHorizontalProgressBar(false)
    }

    /**
     * Builds the same feature as setMapCoordinates but also notifies the markers adapter once per
     * station.
     */
    private fun updateCoordinates(station: Station) {

        val properties = JsonObject()
        properties.addProperty("type", "STATION")
        properties.addProperty("id", station.id.toString())
        properties.addProperty("url", station.marker.category?.iconUrl)
        properties.addProperty("status", station.status)
        // Coordinates are stored both as the point geometry and as plain properties, so readers of
        // the properties need not parse the geometry.
        properties.addProperty("latitude", station.coordinates.latitude)
        properties.addProperty("longitude", station.coordinates.longitude)

        val feature = Feature.fromGeometry(
            Point.fromLngLat(
                station.coordinates.longitude,
                station.coordinates.latitude
            ),
            properties
        )
        mapCoordinatesList.add(feature)
        getImages(station)
        notifyMarkersAdapter()
    }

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
        mapCoordinatesList.add(feature)
        getImagesPoi(poi)
        notifyMarkersAdapter()
    }

    /**
     * Layers are removed before their sources; a source still used by a layer cannot be removed.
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

    internal fun updateStyle() = launch {
        mapBoxMap?.style?.apply {
            val dataSource = getSourceAs<GeoJsonSource>("map-data-source")

            // An empty list leaves the source's previous features in place instead of clearing the
            // map.
            if (dataSource != null && mapCoordinatesList.isNotEmpty()) {
                dataSource.setGeoJson(FeatureCollection.fromFeatures(mapCoordinatesList))
                refreshImages(images)
                refreshImagesPoi(imagesPoi)
            }
        }
    }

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
        mapCoordinatesList.add(feature)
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
        mapCoordinatesList.add(feature)
        getImagesPoi(poi)
    }

    var imagesPoi: MutableMap<String, Bitmap> = mutableMapOf()
    private fun getImagesPoi(poi: Poi) {
        if (poi.marker.category?.iconUrl != null) {
            // The cache key is the icon URL with "POI" appended, so a POI and a station sharing
            // one URL keep separate cached bitmaps.
            val cachedBitmap = ImageCreationHelper(poi.marker.category.iconUrl + "POI").cachedBitmap
            if (cachedBitmap != null) {
                // A cached POI bitmap is stored in images, not imagesPoi, unlike the default
                // marker below.
                images[poi.id.toString()] = cachedBitmap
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
            // Clears to fully transparent so only the circle is visible.
            canvas.drawARGB(0, 0, 0, 0)

            val paint = Paint()
            paint.color = Color.parseColor("#FFFFFF")
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.isDither = true

            canvas.drawCircle(
                width / 2f,
                height / 2f,
                width / 2f, paint
            )
            imagesPoi[poi.id.toString()] = drawPublicMarkerPoi(
                targetBitmap,
                poi
            )
        }
    }

    var images: MutableMap<String, Bitmap> = mutableMapOf()
    private fun getImages(station: Station) {
        // A failure while reading the icon URL is treated as having no URL, so the default
        // coloured marker is drawn.
        val hasIconUrl = try {
            station.marker.category?.iconUrl != null
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
        if (hasIconUrl) {
            // If category is null this still concatenates, but hasIconUrl is then false and this
            // branch is not reached.
            val cachedKey = station.marker.category?.iconUrl + "STATION"
            val bitmapFromCache = ImageCreationHelper(cachedKey).cachedBitmap
            if (bitmapFromCache != null) {
                images[station.id.toString()] = bitmapFromCache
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
            // Status picks the fill colour; unknown statuses fall back to white, and OUT_OF_ORDER
            // and OFFLINE share the same red.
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
            images[station.id.toString()] = drawPublicMarker(
                targetBitmap,
                station
            )
        }
    }

}
