package com.elvotra.route220.viewcontrollers.fragments.map

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.elvotra.route220.R
import com.elvotra.route220.database.RoomDBViewModel
import com.elvotra.route220.models.filter.MapFilter
import com.elvotra.route220.models.responses.markers.Poi
import com.elvotra.route220.models.responses.markers.Station
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.ImageCreationHelper
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware

// Marker and POI bitmap loading, the map image refresh, and the observing and fetching
// of map data and filters.
// Members of this class used here but declared elsewhere:
//   private fun getMarkersRequest(): PayloadRequest
//   private fun setMarkerRequest()
//   private fun setMinKwPower(mapFilter: MapFilter)
//   private fun setConnectorTypeList(mapFilter: MapFilter)
//   private fun setPayableList(mapFilter: MapFilter)
//   private fun setHideFaultStationOn(mapFilter: MapFilter)
//   private fun setShowPois(mapFilter: MapFilter)
@SuppressLint("ResourceType")
class MapFragment : BaseFragment(), KodeinAware {
    private var mapCoordinatesList: MutableList<Feature> = mutableListOf()

    private var connectorTypesList: List<String> = arrayListOf()
    private var hideFaultStation: String? = null
    private var minKwPower = 0

    private var excludeGetMarkers = false
    private var images: MutableMap<String, Bitmap?> = HashMap()
    private var imagesPoi: MutableMap<String, Bitmap?> = HashMap()

    private lateinit var roomDBViewModel: RoomDBViewModel
    private lateinit var mapViewModel: MapViewModel

    private var mapBoxMap: MapboxMap? = null

    private lateinit var mapGeoJsonSource: GeoJsonSource

    private fun downloadBitmap(station: Station) {
        if (context == null || !isAdded) return
        var bitmap: Bitmap? = null
        try {
            // Picasso.get().load(...).get() is a blocking call and throws if used on the main
            // thread, so this method must be called from a background thread. A failed load leaves
            // bitmap null, and then nothing is stored.
            bitmap = Picasso.get()
                .load(station.marker.category!!.iconUrl).get()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (bitmap != null) {
            try {
                // Thread.run() executes the lambda on the calling thread; no new thread is
                // started, so the map entry is written before this method returns.
                Thread {
                    val image = ImageCreationHelper(station.marker.category?.iconUrl!!)
                    // The icon is scaled to 18 dp square in pixels before being drawn on the
                    // marker.
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap!!,
                        18.getPx(),
                        18.getPx(),
                        true
                    )
                    val markerBitmap = image.drawImageOnMarker(scaledBitmap, station)
                    // Entries are keyed by the station id as a string, so a second download for
                    // the same id replaces the earlier bitmap.
                    images[station.id.toString()] = markerBitmap
                }.run()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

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
                    // POI bitmaps are kept in a separate map keyed by the POI id, so station and
                    // POI entries never overwrite each other here.
                    imagesPoi[poi.id.toString()] = markerBitmap
                }.run()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    private fun refreshData() {
        // This replaces the source's whole feature set with the current list; an empty list clears
        // every feature from the map.
        mapGeoJsonSource.setGeoJson(FeatureCollection.fromFeatures(mapCoordinatesList))

    }

    private fun refreshImages(images: MutableMap<String, Bitmap?>) = launch {
        try {
            if (context == null || !isAdded) return@launch
            // The images are added only once the map style is loaded. If the style is missing or
            // the map is empty, this call does nothing.
            if (mapBoxMap?.style != null && images.isNotEmpty()) {
                // The cast goes to HashMap<String, Bitmap> because the fields are built with
                // HashMap(). The maps are typed Bitmap?, but only non-null bitmaps are ever stored
                // into them.
                mapBoxMap!!.style!!.addImages(images as HashMap<String, Bitmap>)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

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

    private fun setMapFilters(mapFilter: MapFilter, fromFilters: Boolean = false) {

        try {
            setConnectorTypeList(mapFilter)
            setHideFaultStationOn(mapFilter)
            setShowPois(mapFilter)
            setPayableList(mapFilter)
            setMinKwPower(mapFilter)
            // The features are cleared before refetching, so the map never mixes markers from the
            // old filter with the new ones.
            mapCoordinatesList.clear()

            // The filter indicator starts hidden and is shown if any filter is active. The
            // hideFaultStation block can hide it again, but the later connector and power checks
            // then reapply visibility.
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
            // A minimum power above 10 counts as an active filter; a value of 10 or less does not.
            if (minKwPower > 10) {
                view!!.findViewById<View>(R.id.spotViewFilter).visibility = View.VISIBLE
            }

            // When the call comes from the filter screen, only the marker request is rebuilt and
            // no fetch is made.
            if(fromFilters){
                getViewModelDataFilters()
            } else{
                getViewModelData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun observeMapFilterChanges() = launch {
        roomDBViewModel.getMapFilters().observe(viewLifecycleOwner,
            { mapFilter ->
                if (mapFilter != null) {
                    setMapFilters(mapFilter)
                }
            })
    }

    private fun getViewModelData() = launch(Dispatchers.Main) {
        if (excludeGetMarkers) return@launch

        setMarkerRequest()

        // This fetch is skipped until mapViewModel has been assigned, which avoids an
        // UninitializedPropertyAccessException.
        if (this@MapFragment::mapViewModel.isInitialized) {
            mapViewModel.reFetch(getMarkersRequest())
        }
    }

    private fun getViewModelDataFilters() = launch(Dispatchers.Main) {
        setMarkerRequest()
    }
}
