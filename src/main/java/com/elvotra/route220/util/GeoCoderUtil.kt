/*
 * Turns a latitude and longitude into a LocationModel by reverse geocoding through Mapbox, asking
 * only for address features. The request is enqueued, so execute returns at once. Every outcome,
 * whether an address, no address or a failure, is posted through a main-looper Handler, so the
 * callback's methods always run on the UI thread.
 */
package com.elvotra.route220.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.elvotra.route220.R
import com.mapbox.api.geocoding.v5.GeocodingCriteria
import com.mapbox.api.geocoding.v5.MapboxGeocoding
import com.mapbox.api.geocoding.v5.models.GeocodingResponse
import com.mapbox.geojson.Point
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The address at a position, through the map's reverse geocoding: the street as "street, number",
 * the city, the area and the postal code. The callback runs on the main thread.
 */
object GeoCoderUtil {
    fun execute(context: Context, latitude: Double, longitude: Double, callback: LoadDataCallback<LocationModel>) {
        // Made before the call, so that both the response and the failure path can post to the
        // main thread.
        val main = Handler(Looper.getMainLooper())
        // Point.fromLngLat takes longitude first, so the two values are given in the reverse of
        // this method's order.
        MapboxGeocoding.builder()
            .accessToken(context.getString(R.string.mapbox_access_token))
            .query(Point.fromLngLat(longitude, latitude))
            .geocodingTypes(GeocodingCriteria.TYPE_ADDRESS)
            .build()
            .enqueueCall(object : Callback<GeocodingResponse> {
                override fun onResponse(call: Call<GeocodingResponse>, response: Response<GeocodingResponse>) {
                    // Only the first feature is read. A missing body or an empty feature list both
                    // end up in the no-address branch.
                    val feature = response.body()?.features()?.firstOrNull()
                    if (feature == null) {
                        // The HTTP code is passed on as it is, so a 200 answer without features
                        // still reports no data with code 200.
                        main.post { callback.onDataNotAvailable(response.code(), "No address at this position") }
                        return
                    }
                    // Looks in the feature's context for the entry whose id starts with the type
                    // and a dot, such as "postcode." for the postal code. A missing entry gives an
                    // empty string, not null.
                    fun part(type: String) = feature.context()?.firstOrNull { it.id()?.startsWith("$type.") == true }?.text() ?: ""
                    // A street "Main St" with number "12" gives "Main St, 12". Without a number,
                    // only the street is kept.
                    val address = listOfNotNull(feature.text(), feature.address()).joinToString(", ")
                    val location = LocationModel(address, part("place"), part("region"), part("postcode"))
                    main.post { callback.onDataLoaded(location) }
                }

                override fun onFailure(call: Call<GeocodingResponse>, t: Throwable) {
                    // -1 stands for a failure that has no HTTP code.
                    main.post { callback.onDataNotAvailable(-1, t.message ?: "Geocoding failed") }
                }
            })
    }
}
