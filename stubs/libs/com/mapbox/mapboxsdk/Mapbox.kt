/*
 * Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk): its map is a renderer that needs
 * Android-only native code and an unserved accounts library, so it is not rebuilt here. These classes
 * keep what the app sets so that it can be read back: styles with their images, sources and layers, the
 * camera, a Web Mercator projection over the view's size, the location component, and clicks turned into
 * the features drawn under them. The view draws each symbol, circle and line layer plainly.
 */
package com.mapbox.mapboxsdk

import android.content.Context

class Mapbox private constructor(val context: Context, private val token: String?) {
    /**
     * Each call makes a new instance here; the SDK reuses one.
     */
    companion object {
        @Volatile
        private var instance: Mapbox? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, accessToken: String?): Mapbox =
            Mapbox(context.applicationContext, accessToken).also { instance = it }

        @JvmStatic
        fun getAccessToken(): String? = instance?.token
    }
}
