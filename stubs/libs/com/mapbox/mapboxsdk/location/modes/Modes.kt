/*
 * Stand-in for the Mapbox Maps SDK's location modes (see com/mapbox/mapboxsdk/Mapbox.kt).
 */
package com.mapbox.mapboxsdk.location.modes

object CameraMode {
    const val NONE = 8
    const val NONE_COMPASS = 16
    const val NONE_GPS = 22
    const val TRACKING = 24
    const val TRACKING_COMPASS = 32
    const val TRACKING_GPS = 34
    const val TRACKING_GPS_NORTH = 36
}

object RenderMode {
    const val NORMAL = 18
    const val COMPASS = 4
    const val GPS = 8
}
