/*
 * Lists map features as rows, each showing the feature's marker image and its distance from the
 * fixed LatLng given at construction. The image is looked up in the map style by the feature's
 * "id" property, and the distance comes from its "latitude" and "longitude" properties. Tapping a
 * row passes that feature to onMarkerClick.
 */
package com.elvotra.route220.adapters

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.elvotra.route220.R

class MapMarkersAdapter(private val context: Context, private val features: MutableList<Feature>, private val style: Style, private val latLng: LatLng) :
    RecyclerView.Adapter<MapMarkersAdapter.MapMarkersHolder>() {

    /**
     * Assigned by the owner; while it is null, taps do nothing.
     */
    var onMarkerClick: ((Feature) -> Unit)? = null


    inner class MapMarkersHolder(view: View) : RecyclerView.ViewHolder(view) {

        lateinit var markerImage : ImageView

        lateinit var markerLength : TextView

        init {

            markerImage = view.findViewById(R.id.markerImg)

            markerLength = view.findViewById(R.id.lengthTxt)

            view.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or is not laid out
                // yet, so this check stops features from being indexed with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) onMarkerClick?.invoke(features[adapterPosition])
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MapMarkersHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.map_marker_cell, parent, false)
        return MapMarkersHolder(view)
    }

    override fun onBindViewHolder(holder: MapMarkersHolder, position: Int) {


        val point = features[position]

        val id = point.getStringProperty("id")

        val bm = style.getImage(id)

        holder.markerImage.setImageBitmap(bm)


        val lat = point.getNumberProperty("latitude")
        val long = point.getNumberProperty("longitude")
        val latlng = LatLng(lat.toDouble(), long.toDouble())

        // Any exception while measuring or formatting is only printed, and the row keeps whatever
        // text it held before.
        try {
            val distanceBetweenMeters = calculateDistance(latlng, latLng)
            // Distances above 1000 m are shown in whole kilometres by integer division, so 2750
            // becomes "2km"; exactly 1000 stays "1000m".
            if (distanceBetweenMeters > 1000) {
                val distanceBetweenKm = distanceBetweenMeters / 1000
                holder.markerLength.text = "${distanceBetweenKm}km"

            } else {
                holder.markerLength.text = "${distanceBetweenMeters}m"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }



    }

    /**
     * Returns the distance in metres between the two points, truncated toward zero by toInt, so
     * 999.9 m gives 999.
     */
    private fun calculateDistance(latlng: LatLng, myLocationsMarker: LatLng ): Int {
        val results = FloatArray(1)
        Location.distanceBetween(myLocationsMarker.latitude, myLocationsMarker.longitude, latlng.latitude, latlng.longitude, results)
        return results[0].toInt()
    }

    override fun getItemCount(): Int {
        return features.size
    }

}
