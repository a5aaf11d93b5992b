package com.elvotra.route220.services

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The car app's session. Its first screen asks for the location permission when the phone has not
 * granted it, else it is the welcome screen. While the session is started it follows the car's
 * position (bindLocationService); while it is resumed it listens for the app's broadcasts ("MyData",
 * "theme") and redraws its top screen. EvwayMapSession_LifecycleAdapter dispatches the lifecycle
 * events to these methods.
 */
@Suppress("DEPRECATION")
class EvwayMapSession : Session(), LifecycleObserver {

    /** The newest position the location service gave, or null before the first one. */
    var lastLocation: Location? = null
        private set
    private var locationManager: LocationManager? = null
    private var receiverRegistered = false
    private var whenLocated: (() -> Unit)? = null
    /**
     * Set by the first update from the listener. After that, updates only refresh lastLocation and
     * never call whenLocated.
     */
    private var reported = false

    private val locationListener = LocationListener { location ->
        lastLocation = location
        if (!reported) {
            reported = true
            whenLocated?.invoke()
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Whichever broadcast arrives, only the screen on top is redrawn.
            carContext.getCarService(ScreenManager::class.java).top.invalidate()
        }
    }

    init {
        // Without this, the @OnLifecycleEvent methods would never be called.
        lifecycle.addObserver(this)
    }

    override fun onCreateScreen(intent: Intent): Screen =
        if (hasLocationPermission()) WelcomeScreen(carContext, this) else PermissionScreen(carContext, this)

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(carContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Runs [action] once the car's position is known, and again when the first position the car reports arrives. */
    fun whenLocated(action: () -> Unit) {
        whenLocated = action
        if (lastLocation != null) action() else bindLocationService()
    }

    @SuppressLint("MissingPermission")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun bindLocationService() {
        // Returns early without the permission, and when already bound, so ON_START and
        // whenLocated together never request updates twice.
        if (!hasLocationPermission() || locationManager != null) return
        val manager = carContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = manager
        val known = lastLocation
        // Takes the newest last-known fix across the enabled providers, by time. If none has one,
        // the earlier position is kept.
        lastLocation = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: known
        // Updates come every 10 s or 50 m and are delivered on the main looper.
        manager.getProviders(true).forEach { manager.requestLocationUpdates(it, 10_000L, 50f, locationListener, Looper.getMainLooper()) }
        // The callback fires here only when this bind produced the first position.
        if (known == null && lastLocation != null) whenLocated?.invoke()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun unbindLocationService() {
        locationManager?.removeUpdates(locationListener)
        // Cleared so the next ON_START binds again. reported is not reset, so a rebind never
        // repeats the first-position callback.
        locationManager = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerBroadcastReceiver() {
        // Guards against registering twice; unregistering a receiver that isn't registered throws,
        // hence the matching check below.
        if (receiverRegistered) return
        // Settings sends "theme" to the whole app; push messages come as the local broadcast "MyData".
        ContextCompat.registerReceiver(carContext, receiver, IntentFilter("theme"), ContextCompat.RECEIVER_NOT_EXPORTED)
        LocalBroadcastManager.getInstance(carContext).registerReceiver(receiver, IntentFilter("MyData"))
        receiverRegistered = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unregisterBroadcastReceiver() {
        if (!receiverRegistered) return
        carContext.unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(carContext).unregisterReceiver(receiver)
        receiverRegistered = false
    }
}
