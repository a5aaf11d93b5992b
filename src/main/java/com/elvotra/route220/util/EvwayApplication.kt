/*
 * Prepares process-wide state before any activity runs and serves as the app's dependency
 * container. onCreate registers the class for its own activity lifecycle callbacks, renders each
 * marker drawable into a bitmap stored on StaticMarkers, and starts Mapbox and Lokalise. The
 * kodein property lazily wires ApiService into data sources, those into repositories, and those
 * plus request objects into view model factories. The lifecycle callbacks keep startedCount and
 * isActive up to date, and isActivityVisible reads that flag.
 */
package com.elvotra.route220.util

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.lokalise.sdk.Lokalise
import com.mapbox.mapboxsdk.Mapbox
import com.elvotra.route220.R
import com.elvotra.route220.database.AppDatabase
import com.elvotra.route220.database.DatabaseHelper
import com.elvotra.route220.database.DatabaseHelperImpl
import com.elvotra.route220.database.RoomDBViewModelFactory
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.requests.markers.MarkerRequestArea
import com.elvotra.route220.models.requests.markers.MarkerRequestFilter
import com.elvotra.route220.models.requests.markers.MarkerRequestRoute
import com.elvotra.route220.models.requests.markers.MarkersRequestPayload
import com.elvotra.route220.models.requests.user.AuthToken
import com.elvotra.route220.models.requests.user.Payload
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.markers.MarkersDataSource
import com.elvotra.route220.network.markers.MarkersDataSourceImpl
import com.elvotra.route220.network.profile.UserProfileDataSource
import com.elvotra.route220.network.profile.UserProfileDataSourceImpl
import com.elvotra.route220.network.serviceInfoService.ServiceInfoDataSource
import com.elvotra.route220.network.serviceInfoService.ServiceInfoDataSourceImpl
import com.elvotra.route220.repository.markers.MarkersRepository
import com.elvotra.route220.repository.markers.MarkersRepositoryImpl
import com.elvotra.route220.repository.profile.UserProfileRepository
import com.elvotra.route220.repository.profile.UserProfileRepositoryImpl
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepository
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepositoryImpl
import com.elvotra.route220.viewcontrollers.fragments.map.MapViewModelFactory
import com.elvotra.route220.viewcontrollers.fragments.more.serviceInfo.ServiceViewModelFactory
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModelFactory
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.androidXModule
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

class EvwayApplication : Application(), KodeinAware, Application.ActivityLifecycleCallbacks {

    /**
     * This is one flag shared by all activities. Whichever lifecycle callback runs last decides
     * its value.
     */
    var isActive = false

    /**
     * Counts activities that are between onStart and onStop. Each start adds one and each stop
     * takes one away.
     */
    private var startedCount = 0

    override fun onCreate() {
        super.onCreate()
        // Registering here means every activity, including the first one launched, reports its
        // lifecycle to this object.
        registerActivityLifecycleCallbacks(this)

        // Application.onCreate runs before any activity is created, so these bitmaps are set
        // before any map code reads them.
        StaticMarkers.STATION_AVAILABLE = getIcon(R.drawable.ic_station_available)
        StaticMarkers.STATION_RESERVED = getIcon(R.drawable.ic_station_reserved)
        StaticMarkers.STATION_UNKNOWN = getIcon(R.drawable.ic_station_unknown)
        StaticMarkers.STATION_OFFLINE = getIcon(R.drawable.ic_station_offline)
        StaticMarkers.STATION_OCCUPIED = getIcon(R.drawable.ic_station_occupied)
        // Out-of-order stations reuse the offline drawable, in both the normal and the selected
        // state.
        StaticMarkers.STATION_OUT_OF_ORDER = getIcon(R.drawable.ic_station_offline)
        StaticMarkers.STATION_AVAILABLE_SELECTED = getIcon(R.drawable.ic_station_available_selected)
        StaticMarkers.STATION_RESERVED_SELECTED = getIcon(R.drawable.ic_station_reserved_selected)
        StaticMarkers.STATION_UNKNOWN_SELECTED = getIcon(R.drawable.ic_station_unkown_selected)
        StaticMarkers.STATION_OFFLINE_SELECTED = getIcon(R.drawable.ic_station_offline_selected)
        StaticMarkers.STATION_OCCUPIED_SELECTED = getIcon(R.drawable.ic_station_occupied_selected)
        StaticMarkers.STATION_OUT_OF_ORDER_SELECTED = getIcon(R.drawable.ic_station_offline_selected)
        StaticMarkers.TRIANGLE = getIcon(R.drawable.ic_triangle_big)
        StaticMarkers.STATION_DEFAULT = getIcon(R.drawable.ic_station)
        StaticMarkers.POI = getIcon(R.drawable.ic_poi)
        StaticMarkers.POI_PREMIUM = getIcon(R.drawable.ic_poi_premium)
        StaticMarkers.ITINERARY = getIcon(R.drawable.ic_itinerary)


        // Mapbox is initialised here, before any activity can inflate a map view.
        Mapbox.getInstance(this, resources.getString(R.string.mapbox_access_token))

        Lokalise.init(this, "YOUR_LOKALISE_SDK_TOKEN", "YOUR_LOKALISE_PROJECT_ID")
        Lokalise.updateTranslations()
    }

    /**
     * The !! throws if the resource cannot be loaded as a drawable, which would crash app startup.
     * toBitmap renders the drawable at its intrinsic size.
     */
    private fun getIcon(id: Int): Bitmap = AppCompatResources.getDrawable(applicationContext, id)!!.toBitmap()

    /**
     * Returns the same shared flag as isActive and keeps no state of its own.
     */
    fun isActivityVisible(): Boolean = isActive

    /**
     * Kodein.lazy builds the container the first time kodein is accessed. Bindings resolve only
     * when an instance is requested, so a binding may appear before the dependencies it uses.
     */
    override val kodein = Kodein.lazy {
        import(androidXModule(this@EvwayApplication))

        // The constructor argument is resolved from the container by the type ApiService expects.
        bind() from singleton { ApiService(instance()) }

        // Services
        bind() from singleton { String() }
        bind<ServiceInfoRepository>() with singleton { ServiceInfoRepositoryImpl(instance<ServiceInfoDataSource>()) }
        bind<ServiceInfoDataSource>() with singleton { ServiceInfoDataSourceImpl(instance<ApiService>()) }
        // Both arguments resolve to the single String bound above, so they receive the same
        // object.
        bind<ServiceInfoRequest>() with singleton { ServiceInfoRequest(instance<String>(), instance<String>()) }
        // A provider builds a new factory on each retrieval. Each new factory still shares the
        // singleton repository and request.
        bind() from provider { ServiceViewModelFactory(instance<ServiceInfoRepository>(), instance<ServiceInfoRequest>()) }

        // Markers
        bind<MarkersRepository>() with singleton { MarkersRepositoryImpl(instance<MarkersDataSource>()) }
        bind<MarkersDataSource>() with singleton { MarkersDataSourceImpl(instance<ApiService>()) }
        // Declared as a singleton, so every MapViewModelFactory receives this same PayloadRequest
        // object.
        bind<PayloadRequest>() with singleton {
            PayloadRequest(
                instance<String>(),
                instance<String>(),
                instance<Any>()
            )
        }
        bind<MarkersRequestPayload>() with singleton {
            MarkersRequestPayload(
                instance<List<MarkerRequestRoute>>(),
                instance<MarkerRequestFilter>(),
                instance<MarkerRequestArea>()
            )
        }
        bind<MarkerRequestRoute>() with singleton {
            MarkerRequestRoute(
                instance<Double>(),
                instance<Double>()
            )
        }
        // Each retrieval creates a new factory around the shared MarkersRepository and
        // PayloadRequest.
        bind() from provider { MapViewModelFactory(instance<MarkersRepository>(), instance<PayloadRequest>()) }

        // Users
        bind<UserProfileRepository>() with singleton { UserProfileRepositoryImpl(instance<UserProfileDataSource>()) }
        bind<UserProfileDataSource>() with singleton { UserProfileDataSourceImpl(instance<ApiService>()) }
        // Shares the one String singleton for both text arguments and the one Payload singleton
        // below.
        bind<UserRequest>() with singleton { UserRequest(instance<String>(), instance<String>(), instance<Payload>()) }
        bind<AuthToken>() with singleton { AuthToken(instance<String>()) }
        bind<Payload>() with singleton { Payload() }
        // Each factory gets the same UserRequest and repository singletons.
        bind() from provider { UserProfileViewModelFactory(instance<UserRequest>(), instance<UserProfileRepository>()) }

        // Database
        bind<AppDatabase>() with singleton { AppDatabase.getInstance(applicationContext) }
        // All DatabaseHelper users, including every RoomDBViewModelFactory, share this one helper
        // over the same AppDatabase.
        bind<DatabaseHelper>() with singleton { DatabaseHelperImpl(instance<AppDatabase>()) }
        bind() from provider { RoomDBViewModelFactory(instance<DatabaseHelper>()) }

    }

    /**
     * Creation, start and resume each mark the app active. Pause and destroy each clear the flag;
     * stop clears it only when no activity remains started.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        isActive = true
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        isActive = true
    }

    override fun onActivityResumed(activity: Activity) {
        isActive = true
    }

    override fun onActivityStopped(activity: Activity) {
        // With two activities started, the count is 2. Stopping one leaves 1 and keeps isActive
        // true, and stopping the other leaves 0 and sets it false.
        startedCount--
        isActive = startedCount > 0
    }

    override fun onActivityPaused(activity: Activity) {
        // When one activity opens another, this pause clears the flag. The new activity's create,
        // start and resume then set it again, and the old activity's later stop leaves it true
        // because startedCount is still above zero.
        isActive = false

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        isActive = false

    }
}
