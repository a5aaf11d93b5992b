/*
 * Waits briefly, centres the map, then on the UI thread makes the MapView visible and points the
 * camera. It uses MainActivity's saved bounds when there are any, and the user's location
 * otherwise. Exceptions thrown before the UI block, including cancellation during the delay, are
 * printed by the outer catch.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import android.view.View
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.elvotra.route220.R
import com.elvotra.route220.viewcontrollers.activities.MainActivity

suspend fun MapFragment.showMapAfterDelay() {
    try{
        kotlinx.coroutines.delay(200L)
        // Read before the UI block runs; a null activity makes this cast throw into the outer
        // catch.
        val bounds = (activity as MainActivity).currentMapBounds
        centermap()
        activity?.runOnUiThread {
            // This runs after the try has ended, so a fragment whose view is gone stops here.
            (view ?: return@runOnUiThread).findViewById<MapView>(R.id.mapView).visibility = View.VISIBLE
            if(bounds != null)
            {
                // Fits the saved bounds with 15 pixels of padding on each side.
                mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds!!, 15));
            }
            else {
                // Centering on the user's location when there are no saved map bounds
                mapBoxMap?.apply {
                    try {
                        locationComponent.apply {
                            // An enabled component follows the GPS fix with north up; otherwise
                            // the map jumps once to the last known fix, or stays put if there is
                            // none.
                            if(locationComponent.isLocationComponentEnabled == true)
                            {
                                cameraMode = CameraMode.TRACKING_GPS_NORTH
                                renderMode = RenderMode.NORMAL
                            }
                            else {
                                lastKnownLocation?.let { location ->
                                    placeSelected(
                                        location.latitude,
                                        location.longitude
                                    )
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }
    catch(ex:Exception)
    {
        ex.printStackTrace()
    }

}
