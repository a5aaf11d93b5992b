/*
 * Hosts the app's bottom-navigation shell and drives what the user sees around it: a theme and
 * splash chosen from the stored user's customization type, location permission, an advert page,
 * device-token registration, deep links to stations or points of interest, push-style notification
 * dialogs and the back-press rules for fragments in rootHost. On each resume it re-fetches the
 * stored user's details from the REST endpoint and routes to activation, the negative-credit wall,
 * the terms screen or the KYC onboarding steps; with no stored user it opens the country screen
 * for a login result. It also refreshes the active-sessions badge. The navigation listener and
 * onResume share previousDestination and isItineraryFragment, so leaving the itineraries web page
 * returns to the last tab. OkHttp callbacks run on worker threads, so screen work is moved to the
 * main thread through runOnUiThread or a main-looper Handler.
 */
package com.elvotra.route220.viewcontrollers.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.setupWithNavController

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.github.javiersantos.appupdater.AppUpdater
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.Lokalise
import com.lokalise.sdk.LokaliseCallback
import com.lokalise.sdk.LokaliseContextWrapper
import com.lokalise.sdk.LokaliseUpdateError
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.rbddevs.splashy.Splashy
import com.elvotra.route220.R
import com.elvotra.route220.enums.EnumCodes
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.deviceToken.DevicePayloadRequest
import com.elvotra.route220.models.requests.sessions.PayloadSession
import com.elvotra.route220.models.responses.adv.AdvResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.sessions.SessionsResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.repository.adv.AdvRepositoryImpl
import com.elvotra.route220.repository.deviceToken.DeviceTokenRepositoryImpl
import com.elvotra.route220.repository.sessions.SessionsRepositoryImpl
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.appVersionName
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.util.deviceModel
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getCurrentNavigationFragment
import com.elvotra.route220.util.getEncodedAuthStringFromSelectedUser
import com.elvotra.route220.util.getKey
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.getStringFromPref
import com.elvotra.route220.util.getUUID
import com.elvotra.route220.util.osVersion
import com.elvotra.route220.util.removeUserInfo
import com.elvotra.route220.viewcontrollers.activities.kyc.AddressActivity
import com.elvotra.route220.viewcontrollers.activities.kyc.NumberActivity
import com.elvotra.route220.viewcontrollers.activities.kyc.PersonalDataActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.ActivationActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.AddContactsActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.CountryActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.LoginActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.activities.loginregister.TermsActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.onboarding.OnBoardingPayActivity
import com.elvotra.route220.viewcontrollers.activities.user.UserNoCreditActivity
import com.elvotra.route220.viewcontrollers.activities.user.sessions.UserSessionsActivity
import com.elvotra.route220.viewcontrollers.activities.user.token.DeviceTokenViewModel
import com.elvotra.route220.viewcontrollers.fragments.map.MapFragment
import com.elvotra.route220.viewcontrollers.fragments.map.sheets.AdvertisementViewModel
import com.elvotra.route220.viewcontrollers.fragments.sessions.ActiveSessionsFragment
import com.elvotra.route220.viewcontrollers.fragments.sessions.SessionsViewModel
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Implements PermissionsListener so the Mapbox PermissionsManager can report location-permission
 * results back here. Implements BaseFragment.FragmentEventListener so fragments can ask this
 * activity to open the login screen.
 */
class MainActivity : AppCompatActivity(), PermissionsListener, BaseFragment.FragmentEventListener {

    /**
     * Assigned in onCreate from the navHostFragment container. onResume and preventLaunchingWeb
     * read it, so they depend on onCreate having run first.
     */
    lateinit var navController: NavController
    /**
     * One request code is used for both the country screen and the login screen, so
     * onActivityResult cannot tell which of the two returned.
     */
    private val LOGIN_CODE: Int = 21
    var currentMapBounds: LatLngBounds? = null
    /**
     * Stays null until the Firebase token task succeeds in getDeviceToken. The same value is then
     * passed on for server registration.
     */
    private var userDeviceToken: String? = null
    /**
     * Replaced by a new instance on every initViewModel call, so each badge refresh uses a fresh
     * view model and repository.
     */
    private var sessionsViewModel: SessionsViewModel? = null
    /**
     * Must be assigned in onCreate before checkForAd reads it. Reading a lateinit property before
     * assignment throws.
     */
    private lateinit var advertisementViewModel: AdvertisementViewModel
    /**
     * Listens for local broadcasts with the action "MyData" while the activity is started.
     * onReceive unwraps intent.extras with !!, so a broadcast without extras throws inside the
     * receiver.
     */
    private lateinit var mMessageReceiver: BroadcastReceiver
    /**
     * Assigned and registered only on API 33 and above, so on older devices it stays uninitialized
     * for the life of the activity.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Becomes true once the Itineraries destination has opened its web page. It stops the page
     * from opening twice in a row, and it tells onResume to leave that destination.
     */
    private var isItineraryFragment: Boolean = false
    /**
     * Holds the id of the last tab other than Itineraries. A value of 0 means no tab has been
     * recorded yet, and onResume then falls back to the map.
     */
    private var previousDestination: Int = 0
    /**
     * Holds the fragment in rootHost seen on the previous back press. currentAttachedFragment uses
     * it to decide whether to finish.
     */
    private var previousFragment: Fragment? = null
    var mapInflatedView: View? = null
    /**
     * Created in enableLocation. onRequestPermissionsResult forwards the system result to it,
     * which in turn calls onPermissionResult or onExplanationNeeded.
     */
    private lateinit var permissionsManager: PermissionsManager


    /**
     * Routes the base context through the Lokalise wrapper so resources resolve through the
     * Lokalise SDK. When newBase is null, super.attachBaseContext is never called.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(LokaliseContextWrapper.wrap(it))
        }
    }



    /**
     * The order of steps matters here. The theme style is applied before setContentView so the
     * inflated views pick it up. The nav controller must exist before the bottom bar is bound to
     * it. advertisementViewModel is assigned just before checkForAd reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomTheme()
        setContentView(R.layout.activity_main)
        setSplashView()
        // Registers a Lokalise listener whose three handlers are empty. Bundle updates, skipped
        // updates and failed updates therefore cause no reaction in this activity.
        Lokalise.addCallback(object : LokaliseCallback {
            override fun onUpdated(oldBundleId: Long, newBundleId: Long) {}
            override fun onUpdateNotNeeded() {}
            override fun onUpdateFailed(error: LokaliseUpdateError) { }
        })

        // The receiver hands the broadcast's extras to the same notification dialog that
        // onNewIntent uses for notification intents.
        mMessageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras
                showNotificationDialog(extras!!)
            }
        }
        navController = Navigation.findNavController(this, R.id.navHostFragment)
        // Matches on the destination's label text, so each branch fires only if the navigation
        // graph uses exactly these labels; any other label leaves both fields unchanged. Example:
        // on Profiles, previousDestination becomes profilesFragment. Tapping Itineraries then
        // opens the web page and sets the flag, and onResume later navigates back to
        // profilesFragment.
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            when (destination.label) {
                "Map" -> {
                    previousDestination = R.id.mapFragment
                    isItineraryFragment = false
                }
                "Active Session" -> {
                    previousDestination = R.id.activeSessionsFragment
                    isItineraryFragment = false
                }
                "Itineraries" -> {
                    // The web page opens only when the flag is still false, so a repeated
                    // destination change while already on Itineraries does not launch it a second
                    // time.
                    if (!isItineraryFragment)
                        launchWebActivity("https://travel.chargingapp.example/tour/", "Travelnetwork")
                    isItineraryFragment = true
                }
                "Profiles" -> {
                    previousDestination = R.id.profilesFragment
                    isItineraryFragment = false
                }

                "Menu" -> {
                    previousDestination = R.id.moreFragment
                    isItineraryFragment = false
                }
            }
        }
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavView)
        // Binds the bottom bar's item ids to the navigation graph's destinations, so a tap
        // navigates and the selected item follows the current destination.
        bottomNavigationView.setupWithNavController(navController)

        enableLocation()
        initTheme()
        // The "theme" receiver is registered only from API 33 (TIRAMISU) upward. onDestroy's try
        // block absorbs the unregister attempt on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            initBroadcastReceiver()
        }
        advertisementViewModel = AdvertisementViewModel(AdvRepositoryImpl(ApiService(this)))

        // The following calls are all asynchronous or start other screens: advert fetch, Firebase
        // token, deep link from the launch intent, app-update check, then the user-detail request
        // that can lead to KYC onboarding.
        checkForAd()
        getDeviceToken()
        handleIntent(intent)
        // Starts the AppUpdater check with a dialog the user cannot cancel.
        AppUpdater(this).setCancelable(false).setButtonDismiss("").start()
        // Runs on every create, in addition to the user-detail request that onPostResume triggers
        // through launchOnBoarding. A stored user can therefore see two getUserDetail requests
        // when the activity starts.
        lunchUserIsKyc()
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
    }

    /**
     * Layers one of three app styles over the current theme according to the stored user's
     * customizationType. With no stored user, or a type outside the three, the theme from the
     * manifest stays as it is.
     */
    private fun setCustomTheme() {
        val user = getSelectedUser(this)
        if(user != null)
        {
            when(user.customizationType)
            {
                CustomizationType.MOBILIZE.value -> {
                    this.theme.applyStyle(R.style.MobilizeAppTheme, true)
                }
                CustomizationType.LEASEPLAN.value -> {
                    this.theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }
                CustomizationType.PARKINGPLUS.value -> {
                    this.theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    /**
     * Always opens the separate splash activity first. For the three known customization types it
     * then also shows an in-activity Splashy overlay. With no stored user, only the splash
     * activity appears.
     */
    private fun setSplashView() {
        openSplashScreen()
        val user = getSelectedUser(this)
        if(user != null)
        {
            when(user.customizationType)
            {
                CustomizationType.MOBILIZE.value -> {
                    setSplashy(R.drawable.ic_logo_mobilize)
                }
                CustomizationType.LEASEPLAN.value -> {
                    val displayMetrics = getResources().getDisplayMetrics()
                    // Converts the screen size from pixels to dp so the logo covers the whole
                    // display. Example: 1080×2340 px at density 3.0 gives 360×780 dp, and
                    // CENTER_INSIDE keeps the logo's proportions inside that box.
                    val dpWidth = displayMetrics.widthPixels / displayMetrics.density
                    val dpHeight = displayMetrics.heightPixels / displayMetrics.density
                    Splashy(this).setLogo(R.drawable.splash_screen_leaseplan)
                        .setAnimation(Splashy.Animation.GROW_LOGO_FROM_CENTER, 400)
                        .setDuration(3500)
                        .setTitle("")
                        .setSubTitle("")
                        .setLogoWHinDp(dpWidth.toInt(), dpHeight.toInt())
                        .setLogoScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        .setBackgroundColor(com.elvotra.route220.R.color.color_splash_leaseplan)
                        .setFullScreen(true)
                        .show()

                }
                CustomizationType.PARKINGPLUS.value -> {
                    setSplashy(R.drawable.ic_logo_parking)
                }
            }
        }
    }

    /**
     * Only intents that carry a data URI count as deep links. Notification extras go through
     * showNotificationDialog instead.
     */
    private fun handleIntent(intent: Intent?) {
        val uri = intent?.data
        if (uri != null) {
            showDeepLink(uri)
        }
    }

    /**
     * "station" is checked before "poi", so a URI containing both words takes the station branch.
     * The id is the text after the last "/" parsed as an Int. Example: a URI ending in station/42
     * gives 42. A trailing slash or a non-numeric tail gives null, and the method returns without
     * doing anything.
     */
    private fun showDeepLink(uri: Uri) {
        val arguments = uri.toString()
        if (arguments.contains("station")) {
            val stationId = arguments.split("/").last().toIntOrNull() ?: return
            // Waits a fixed 3000 ms on a GlobalScope coroutine, which is not tied to the
            // activity's lifecycle, then switches to the UI thread to touch fragments. The
            // nullable cast lets a null current fragment skip the request through the let block.
            GlobalScope.launch {
                kotlinx.coroutines.delay(3000)
                this@MainActivity.runOnUiThread {
                    val mapFragmentInflated =
                        getCurrentNavigationFragment(supportFragmentManager) as MapFragment?
                    mapFragmentInflated?.let {
                        // Builds the station payload from the parsed id and passes true as the
                        // second argument of MapFragment.getStationDetails.
                        mapFragmentInflated.getStationDetails(
                            mapFragmentInflated.setStationDetailsPayloadRequest(
                                stationId
                            ), true
                        )
                    }
                }
            }
        } else if (arguments.contains("poi")) {
            // Same parsing and delayed lookup as the station branch, but it requests
            // point-of-interest details from the map fragment.
            val poiId = arguments.split("/").last().toIntOrNull() ?: return
            GlobalScope.launch {
                kotlinx.coroutines.delay(3000)
                this@MainActivity.runOnUiThread {
                    val mapFragmentInflated =
                        getCurrentNavigationFragment(supportFragmentManager) as MapFragment?
                    mapFragmentInflated?.let {
                        mapFragmentInflated.getPoiDetails(
                            mapFragmentInflated.setPoiDetailsPayloadRequest(
                                poiId
                            ), true
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so "MyData" broadcasts reach the
        // dialog only while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("MyData"))
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs after every resume, so coming back from any screen this activity started repeats
        // the stored-user check and its network request.
        launchOnBoarding()
    }

    /**
     * A non-empty stored user list leads to the user-detail refresh. A null or empty list opens
     * the country screen for a LOGIN_CODE result.
     */
    private fun launchOnBoarding() {
        val userList = decryptAndGetUserInfo(this)
        if (userList != null) {
            if (userList.isNotEmpty()) {
                lunchUserUpdate()

                return
            }

        }
        try {
            val i = Intent(this, CountryActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance of the activity in this task to the
            // front instead of stacking a second one. This matters because onPostResume can reach
            // this point repeatedly.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivityForResult(i, LOGIN_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /** A fragment's login button: the login screen, whose result comes back under LOGIN_CODE. */
    override fun onClickLoginGlobal() {
        val i = Intent(this, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivityForResult(i, LOGIN_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result under LOGIN_CODE is acted on. Cancelled results and other
        // request codes are ignored.
        if (requestCode == LOGIN_CODE && resultCode == RESULT_OK)
            recreateTheme()
    }

    private fun recreateTheme() {

    }

    /**
     * The "theme" preference maps "dark_theme" to night mode and "light_theme" to day mode, and
     * any other non-null value follows the system. A null preference returns early and leaves the
     * current default night mode unchanged.
     */
    private fun initTheme() {
        val theme: String? = getTheme(this) ?: return
        if (theme == "dark_theme") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (theme == "light_theme") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun states(): Array<IntArray> {
        return arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    }


    /**
     * Overloads the inherited getTheme() by taking a Context parameter. It returns the stored
     * preference string, not a Resources.Theme.
     */
    private fun getTheme(context: Context): String? {
        return (getStringFromPref(
            context,
            "theme"
        ))
    }

    /**
     * Posts getUserDetail for the stored user to the REST endpoint using a new OkHttp client with
     * 40-second read and write timeouts. The logging interceptor logs bodies and redacts the
     * App-Token and Auth-Key header values. On a network failure, checkKyc runs with the stored
     * user. Codes 400 through 404 log the user out. A 200 response refreshes and stores the user,
     * then routes it. Any other code does nothing.
     */
    private fun lunchUserIsKyc() {
        val user = getSelectedUser(this)
        if (user != null) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            interceptor.redactHeader("App-Token")
            interceptor.redactHeader("Auth-Key")
            // The Auth-Key value actually sent is user.userAuthEncoded, which is assigned on the
            // next line.
            var sessionString: String? = getEncodedAuthStringFromSelectedUser(this)
            sessionString = user.userAuthEncoded
            // The "language" field carries the default locale's country code, not its language
            // code. Example: de_DE sends "DE" and en_US sends "US".
            val jsonObject = (json {
                "language" to Locale.getDefault().country
                "apiMethod" to "getUserDetail"
            })
            val JSON = "application/json; charset=utf-8".toMediaType()
            val body = jsonObject.toString().toRequestBody(JSON)

            val client: OkHttpClient =
                OkHttpClient.Builder().addInterceptor(interceptor)
                    .readTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .writeTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .build()

            val requestBuilder = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", getKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.chargingapp.example/api/v3/rest")

            // Without an encoded auth string the request goes out with the App-Token header only.
            if (sessionString != null)
                requestBuilder.addHeader("Auth-Key", sessionString)
            val request: Request = requestBuilder.build()
            val reqCall: Call = client.newCall(request)

            // enqueue delivers both callbacks on an OkHttp worker thread. Dialogs are therefore
            // posted with runOnUiThread, and checkKyc posts its own work to the main looper.
            reqCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    val selectedUser: User? = getSelectedUser(this@MainActivity)
                    if (selectedUser != null) {
                        checkKyc(selectedUser)
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Covers 400, 401, 402, 403 and 404. The stored user's serialized record is
                    // removed and a forced-logout warning is shown on the UI thread.
                    if (response.code in 400..404) {
                        val selectedUser: User? = getSelectedUser(this@MainActivity)

                        if (selectedUser != null) {
                            val gson = GsonBuilder().create()
                            val userJson = gson.toJson(selectedUser, User::class.java)
                            removeUserInfo(this@MainActivity, userJson)
                            this@MainActivity.runOnUiThread { this@MainActivity.showWarningDialog(this@MainActivity.getString(R.string.alert_force_logout_title),
                                this@MainActivity.getString(R.string.alert_force_logout_message) ) }
                        }


                    }

                    // The body's string() is read once and parsed as UserResponse. Any parse or
                    // field error is caught below and leads to no navigation at all.
                    if (response.code == 200) {
                        val responseBody = response.body
                        if (responseBody != null) {
                            try {
                                val userIsKycResponse = Gson().fromJson(
                                    responseBody.string(),
                                    UserResponse::class.java
                                )
                                // isSelectedUser, the password and the auth string are copied from
                                // the stored user onto the fresh server user before it is stored.
                                // These values therefore survive the overwrite whatever the
                                // response contains.
                                val isSelectedUser = user.isSelectedUser
                                val pass = user.userPassword
                                val updatedUser: User = userIsKycResponse.user
                                updatedUser.isSelectedUser = isSelectedUser
                                updatedUser.userPassword = pass
                                updatedUser.userAuthEncoded = sessionString
                                val userJson = Gson().toJson(updatedUser, User::class.java)
                                encryptStoreUserInfo(this@MainActivity, userJson)
                                // A user without a valid mail goes to activation. Otherwise
                                // checkKyc gets the refreshed user.
                                if (!updatedUser.hasValidMail()) {
                                    // userIsKycResponse.user is the same object as updatedUser, so
                                    // this JSON matches the record just stored, and it is handed
                                    // to ActivationActivity as "userData".
                                    val user: User = userIsKycResponse.user
                                    user.userPassword = pass
                                    user.isSelectedUser = isSelectedUser
                                    user.userAuthEncoded = sessionString
                                    val userJson = Gson().toJson(user, User::class.java)
                                    // The activation screen is started straight from the OkHttp
                                    // worker thread using the base context.
                                    val toActivation = Intent(
                                        this@MainActivity.baseContext,
                                        ActivationActivity::class.java
                                    )
                                    toActivation.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    toActivation.putExtra("userData", userJson)
                                    this@MainActivity.startActivity(toActivation)
                                } else {
                                    this@MainActivity.checkKyc(updatedUser)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                }

            })
        }
    }

    /**
     * Sends the same getUserDetail request as lunchUserIsKyc and applies the same logout and store
     * steps, but routes by credit instead of KYC. A valid mail with negative credit leads to the
     * credit wall; otherwise the terms check runs. Example: userCredit -0.5 opens the wall, and
     * 0.0 goes to userCheckAgreements.
     */
    private fun lunchUserUpdate() {
        val user: User? = getSelectedUser(this@MainActivity)

        if(user != null)
        {
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            interceptor.redactHeader("App-Token")
            interceptor.redactHeader("Auth-Key")
            var sessionString: String? = getEncodedAuthStringFromSelectedUser(this@MainActivity)
            sessionString = user.userAuthEncoded
            val jsonObject = (json {
                "language" to Locale.getDefault().country
                "apiMethod" to "getUserDetail"
            })
            val JSON = "application/json; charset=utf-8".toMediaType()
            val body = jsonObject.toString().toRequestBody(JSON)

            val client: OkHttpClient =
                OkHttpClient.Builder().addInterceptor(interceptor)
                    .readTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .writeTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .build()

            val requestBuilder = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", getKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.chargingapp.example/api/v3/rest")

            if (sessionString != null)
                requestBuilder.addHeader("Auth-Key", sessionString)
            val request: Request = requestBuilder.build()
            val reqCall: Call = client.newCall(request)

            reqCall.enqueue(object : Callback {
                // With no response, the decision uses the credit already stored locally rather
                // than fresh server data.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    val selectedUser: User? = getSelectedUser(this@MainActivity)
                    if (selectedUser != null) {
                        if(selectedUser.userCredit < 0.0)
                            this@MainActivity.showCreditBlockWall()
                                else {
                                 this@MainActivity.userCheckAgreements()
                            }
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (response.code in 400..404) {
                        val selectedUser: User? = getSelectedUser(this@MainActivity)

                        if (selectedUser != null) {
                            val gson = GsonBuilder().create()
                            val userJson = gson.toJson(selectedUser, User::class.java)
                            removeUserInfo(this@MainActivity, userJson)
                            this@MainActivity.runOnUiThread { this@MainActivity.showWarningDialog(this@MainActivity.getString(R.string.alert_force_logout_title),
                                this@MainActivity.getString(R.string.alert_force_logout_message) ) }
                        }


                    }

                    if (response.code == 200) {
                        val responseBody = response.body
                        if (responseBody != null) {
                            try {
                                val userIsKycResponse = Gson().fromJson(
                                    responseBody.string(),
                                    UserResponse::class.java
                                )
                                // isSelectedUser and pass are read from the outer stored user
                                // before the next line shadows the name user with the parsed
                                // server user.
                                val isSelectedUser = user.isSelectedUser
                                val pass = user.userPassword
                                val user: User = userIsKycResponse.user
                                user.isSelectedUser = isSelectedUser
                                user.userPassword = pass
                                user.userAuthEncoded = sessionString
                                val userJson = Gson().toJson(user, User::class.java)
                                encryptStoreUserInfo(this@MainActivity, userJson)
                                if (!user.hasValidMail()) {
                                    val user: User = userIsKycResponse.user
                                    user.userPassword = pass
                                    user.isSelectedUser = isSelectedUser
                                    user.userAuthEncoded = sessionString
                                    val userJson = Gson().toJson(user, User::class.java)
                                    val toActivation = Intent(
                                        this@MainActivity.baseContext,
                                        ActivationActivity::class.java
                                    )
                                    toActivation.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    toActivation.putExtra("userData", userJson)
                                    this@MainActivity.startActivity(toActivation)
                                } else {
                                    // Re-reads the stored selected user rather than using the
                                    // parsed object, then applies the same credit rule as the
                                    // failure path.
                                    val selectedUser: User? = getSelectedUser(this@MainActivity)
                                    if (selectedUser != null) {
                                        if(selectedUser.userCredit < 0.0)
                                            this@MainActivity.showCreditBlockWall()
                                        else {
                                            this@MainActivity.userCheckAgreements()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                }

            })
        }
    }

    /**
     * Reads "mytitle", "mymsg" and "type" from the extras. A missing key leaves the title and
     * message empty and the type null, and a value that is not a String makes the cast throw.
     * Without a "type" key the user gets a plain OK dialog. With one, the dialog has Close and
     * Show buttons, and Show acts on the type value.
     */
    private fun showNotificationDialog(data: Bundle) {
        var title: String? = ""
        if (data.containsKey("mytitle"))
            title = data["mytitle"] as String?
        var msg: String? = ""
        if (data.containsKey("mymsg"))
            msg = data["mymsg"] as String?
        var type: String? = null
        if (data.containsKey("type"))
            type = data["type"] as String?
        if(data.containsKey("type"))
        {
        val dialog = MaterialDialog(this)
            .title(text = title)
            .message(text = msg)
            .icon(res = R.drawable.ic_logo)
            .negativeButton(
                res = R.string.close,
                click = {

                })
            .positiveButton(
                text = "Show",

                click = {
                    if (type == "cdr") {
                        // "cdr" opens the sessions list with the stored user as JSON. When no user
                        // is stored, Show does nothing.
                        val selectedUser = getSelectedUser(this@MainActivity)
                        if(selectedUser != null)
                        {
                            try {
                                val userJson = Gson().toJson(selectedUser, User::class.java)
                                val intent = Intent(this, UserSessionsActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                intent.putExtra("user", userJson)
                                this.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } else if (type == "cdrclose")
                    {
                        try {
                            // "cdrclose" adds a new ActiveSessionsFragment on top of rootHost
                            // rather than navigating through the nav graph.
                            // currentAttachedFragment then sees it on back press.
                            val fragment = ActiveSessionsFragment()
                            supportFragmentManager.beginTransaction()
                                .add(R.id.rootHost, fragment)
                                .commit()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }else if (type == "service")
                    {
                        try {
                            // "service" opens MoreActivity with the SERVICE_INFO code, which that
                            // activity receives under the "code" extra.
                            val intent = Intent(this, MoreActivity::class.java)
                            intent.putExtra("code", EnumCodes.SERVICE_INFO.code)
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else if (type == "promo")
                    {
                        try {
                            // For "promo", an absent "link" key keeps the empty string, so nothing
                            // opens. A present but null link makes !! throw, and the surrounding
                            // catch absorbs it. Any other type value makes Show take no action.
                            var link: String? = ""
                            if(data.containsKey("link"))
                                link = data["link"] as String?
                                if(link!!.length > 0){
                                    val webpage = Uri.parse(link)
                                    val intent = Intent(Intent.ACTION_VIEW, webpage)
                                    startActivity(intent)
                                }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                )


            // Only promo dialogs get a custom image view. With no "img_src" key the string stays
            // empty and the dialog keeps its plain text.
            if(type == "promo")
            {
                var img_src: String? = ""
                if(data.containsKey("img_src"))
                    img_src = data["img_src"] as String?
                if(img_src!!.length > 0)
                {
                    // Converts 200 dp to pixels for the image height. Example: at density 2.75 the
                    // height becomes 550 px.
                    val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics)
                    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(R.layout.dialog_promo, null)
                    val imageView = view.findViewById<ImageView>(R.id.promoImg)
                    // Picasso loads the image asynchronously and shows the same placeholder
                    // drawable both while loading and on error.
                    Picasso.get().load(img_src).placeholder(R.drawable.hc_image_placeholder)
                        .error(R.drawable.hc_image_placeholder).into(imageView)

                    val params: ViewGroup.LayoutParams = imageView!!.getLayoutParams()
                    params.height = height.toInt()
                    imageView.setLayoutParams(params)
                    dialog.customView(
                        view = view
                    )
                }

            }
            dialog.show()
        } else {
            MaterialDialog(this)
                .title(text = title)
                .message(text = msg)
                .icon(res = R.drawable.ic_logo)
                .positiveButton(res = android.R.string.ok)
                .show()
        }
    }

    /**
     * Any new intent that carries extras is shown as a notification dialog, and its data URI, if
     * any, is then handled as a deep link.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val extras = intent?.extras
        if (extras != null) {
            showNotificationDialog(extras)
        }
        handleIntent(intent)
    }

    /**
     * Asks Firebase Messaging for the registration token on every create. A failed task is logged
     * and stops there. A successful one stores the token and sends it to the server.
     */
    private fun getDeviceToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener<String?> { task ->
                if (!task.isSuccessful) {
                    Log.w(
                        "Firebase Token",
                        "Fetching FCM registration token failed", task.exception
                    )
                    return@OnCompleteListener
                }
                val deviceToken = task.result

                Log.w("Firebase Token", "Device token received")
                userDeviceToken = deviceToken
                registerUserDeviceToken(userDeviceToken)
            })
    }

    /**
     * Both callbacks are empty, so the server's answer and any failure leave no trace in the app.
     */
    private fun registerUserDeviceToken(deviceToken: String?) {
        val deviceTokenViewModel = DeviceTokenViewModel(DeviceTokenRepositoryImpl(ApiService(applicationContext)))
        deviceTokenViewModel.registerDevice(payloadRequestToken(deviceToken)).enqueue(object :
            retrofit2.Callback<Any> {
            override fun onResponse(
                call: retrofit2.Call<Any>,
                response: retrofit2.Response<Any>
            ) {
            }

            override fun onFailure(call: retrofit2.Call<Any>, t: Throwable) {
            }
        })
    }

    /**
     * The language is fixed to English and the API method is "registerDeviceToken", whatever the
     * device locale.
     */
    private fun payloadRequestToken(deviceToken: String?): PayloadRequest {
        return  PayloadRequest(LanguagesEnum.ENGLISH.language, "registerDeviceToken", deviceTokenPayloadRequest(deviceToken))
    }

    private fun deviceTokenPayloadRequest(deviceToken: String?): DevicePayloadRequest {
        // Arguments are positional: app version name, device model, token, device UUID, the
        // platform string "Android", then the OS version.
        return DevicePayloadRequest(appVersionName(), deviceModel(), deviceToken, getUUID(baseContext), "Android", osVersion())
    }


    private fun adPayloadRequest(): PayloadRequest{
        // The advert request carries no payload object, only the language and the method name.
        return  PayloadRequest(LanguagesEnum.ENGLISH.language, "getAdv", null)
    }
    /**
     * Opens the advert in the web view only when the response is successful, has a body, its show
     * flag is true and its url is non-empty. A failed request is ignored.
     */
    private fun checkForAd() {
        advertisementViewModel.getAdvertisement(adPayloadRequest()).enqueue(object : retrofit2.Callback<AdvResponse>{
            override fun onResponse(call: retrofit2.Call<AdvResponse>, response: retrofit2.Response<AdvResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val advertisementLiveData: AdvResponse? = response.body()
                    if (advertisementLiveData!!.adv.show)
                        if(advertisementLiveData.adv.url.length > 0)
                            launchWebActivity(advertisementLiveData.adv.url, "Ad")
                }
            }

            override fun onFailure(call: retrofit2.Call<AdvResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Sets the count on the Active Sessions tab's badge and shows it only when the count is above
     * zero. initViewModel calls this only for a non-empty list.
     */
    private fun setSessionBadge(sessions: Int) {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavView)
        val badge = bottomNavigationView.getOrCreateBadge(R.id.activeSessionsFragment)
        badge.number = sessions
        badge.isVisible = true
        if (sessions > 0) {
            badge.isVisible = true
        } else {
            badge.isVisible = false
        }
    }

    private fun removeBadge() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavView)
        // getBadge returns null when no badge was ever created, and the method then has nothing to
        // clear.
        val badge = bottomNavigationView.getBadge(R.id.activeSessionsFragment) ?: return
        badge.clearNumber()
        badge.isVisible = false
    }

    private fun enableLocation() {
        // Asks for location permission only when it is not already granted. The system answer
        // comes back through onRequestPermissionsResult.
        permissionsManager = PermissionsManager(this)
        if (!PermissionsManager.areLocationPermissionsGranted(this)) {
            permissionsManager.requestLocationPermissions(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the Mapbox manager, which calls onPermissionResult with the
        // outcome.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>) {

    }

    /**
     * On a grant, sends a global "route" broadcast with a "location" extra through sendBroadcast,
     * not through LocalBroadcastManager. A denial sends nothing.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            val intent = Intent("route")
            intent.putExtra("location", "location")
            sendBroadcast(intent)
        }
    }

    /**
     * Public entry point. It sets the itinerary flag and then navigates to the map. When that
     * destination change is delivered, the listener's Map branch records mapFragment and clears
     * the flag.
     */
    fun preventLaunchingWeb() {
        isItineraryFragment = true
        navController.navigate(R.id.mapFragment)
    }

    /**
     * Starts the web view with the page under "url" and the toolbar text under "toolbar". The
     * itinerary tab, the advert check and checkUserData all use this screen.
     */
    private fun launchWebActivity(url: String, toolbarDescription: String) {
        val intent = Intent(this@MainActivity, WebViewActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("toolbar", toolbarDescription)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Returning from the itineraries web page navigates to the last recorded tab, or to the
        // map when none exists, and syncs the bottom bar's selected item. The flag is then cleared
        // so a later resume stays where it is.
        if (isItineraryFragment)
        {
            if (previousDestination == 0)
            {
                navController.navigate(R.id.mapFragment)
                findViewById<BottomNavigationView>(R.id.bottomNavView).setSelectedItemId(R.id.mapFragment)
            }
            else
            {
                navController.navigate(previousDestination)
                findViewById<BottomNavigationView>(R.id.bottomNavView).setSelectedItemId(previousDestination)
            }
            isItineraryFragment = false
        }
        // Refreshes the active-session count on every resume.
        checkNumberOfBadges()



    }

    /**
     * Public so other screens can refresh the badge. It builds the "active" getSessions request
     * and sends it.
     */
    fun checkNumberOfBadges() {
        val payloadRequest = payloadRequest()
        initViewModel(payloadRequest)
    }

    /**
     * A non-empty session list shows its size on the badge; example: three sessions show 3. An
     * empty list, an unsuccessful response, an exception while reading the body or a failed call
     * all clear the badge.
     */
    private fun initViewModel(sessionRequest: PayloadRequest) {
        sessionsViewModel = SessionsViewModel(SessionsRepositoryImpl(ApiService(this)))
        sessionsViewModel!!.getSessions(sessionRequest)
            .enqueue(object : retrofit2.Callback<SessionsResponse> {


                override fun onResponse(call: retrofit2.Call<SessionsResponse>, response: retrofit2.Response<SessionsResponse>) {
                    try {
                        if (response.isSuccessful && response.body() != null) {
                            val sessionResponse: SessionsResponse? = response.body()
                            // A null payloadSessionResponse or sessions list throws here, and the
                            // catch below clears the badge.
                            val activeSessions: List<Session> = sessionResponse!!.payloadSessionResponse.sessions
                            if (activeSessions.isNotEmpty())
                                setSessionBadge(activeSessions.size)
                            else
                                removeBadge()
                        } else
                            removeBadge()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        removeBadge()
                    }
                }

                override fun onFailure(call: retrofit2.Call<SessionsResponse>, t: Throwable) {
                    removeBadge()
                }
            })
    }

    private fun payloadRequest(): PayloadRequest {
        // This request sends the locale's language code, for example "en". The user-detail
        // requests send the country code instead.
        return PayloadRequest(Locale.getDefault().getLanguage(), "getSessions", sessionRequest())
    }

    private fun sessionRequest(): PayloadSession {
        // Asks only for sessions in the "active" state. The other three fields are sent as null.
        return  PayloadSession("active", null, null, null)
    }

    /**
     * Registers a receiver for the "theme" action whose onReceive is empty. This runs only on API
     * 33 and above, so the RECEIVER_NOT_EXPORTED branch is the one taken, keeping other apps'
     * broadcasts out.
     */
    private fun initBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
            }
        }
        val filter = IntentFilter("theme")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(broadcastReceiver, filter,RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }
    }

    override fun onDestroy()
    {
        // On devices below API 33 broadcastReceiver was never assigned, so reading it throws. The
        // catch absorbs that together with any unregister error.
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Does not call super, so back handling is decided entirely by currentAttachedFragment.
     */
    override fun onBackPressed() {
        currentAttachedFragment()
    }

    /**
     * Looks at the fragment in rootHost. Known overlay fragments are removed, while no fragment or
     * any other fragment finishes the activity. Matching uses simple class names, so renaming a
     * listed class stops it from matching. If the previously seen fragment was named
     * FiltersActivity, finish() is called and previousFragment is left unchanged.
     */
    private fun currentAttachedFragment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.rootHost)

        if (previousFragment != null) {
            if (previousFragment!!.javaClass.simpleName == "FiltersActivity") {
                finish()
            } else {
                previousFragment = fragment
            }
        } else {
            previousFragment = fragment
        }
        if (fragment == null) {
            finish()
        } else if (fragment.javaClass.simpleName == "SettingsFragment" || fragment.javaClass.simpleName == "PlaceAutocompleteFragment"
            || fragment.javaClass.simpleName == "FiltersActivity" || fragment.javaClass.simpleName == "SessionsNotificationFragment"
            || fragment.javaClass.simpleName == "StationDetailsFragment" || fragment.javaClass.simpleName == "PoiDetailsFragment"
            || fragment.javaClass.simpleName == "StartFragment" || fragment.javaClass.simpleName == "StartSessionFragment"
            || fragment.javaClass.simpleName == "NavigationInfoFragment"
        ) {
            // Removing the overlay fragment reveals what lies beneath it in rootHost, and the
            // activity stays open.
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragment).commit()
        } else {
            finish()
        }
    }


    /**
     * Shows a full-screen Splashy overlay with a 320×320 dp logo, a 1500 ms grow animation and a
     * 2500 ms display time.
     */
    fun setSplashy(logoId: Int) {
        Splashy(this)
            .setLogo(logoId)
            .setAnimation(Splashy.Animation.GROW_LOGO_FROM_CENTER, 1500)
            .setDuration(2500)
            .setTitle("")
            .setSubTitle("")
            .setLogoWHinDp(320, 320)
            .setProgressColor(com.elvotra.route220.R.color.colorBackground)
            .setFullScreen(true)
            .show()
    }

    /**
     * Posts userCheckData for the stored user. A 200 response ends there, and so do network
     * failures. Any other code is parsed as SuccessResponse. When success is false, the web view
     * opens with the encoded auth string under "limoUser", or without that extra when the string
     * is null.
     */
    fun checkUserData(){

        val user = getSelectedUser(this@MainActivity)

        if(user != null)
        {
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            interceptor.redactHeader("App-Token")
            interceptor.redactHeader("Auth-Key")

            val sessionString = user.userAuthEncoded
            val jsonObject = (json {
                "language" to Locale.getDefault().country
                "apiMethod" to "userCheckData"
            })
            val JSON = "application/json; charset=utf-8".toMediaType()
            val body = jsonObject.toString().toRequestBody(JSON)

            val client: OkHttpClient =
                OkHttpClient.Builder().addInterceptor(interceptor)
                    .readTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .writeTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .build()

            val requestBuilder = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", getKey())
                .addHeader("ngrok-skip-browser-warning", "true")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.chargingapp.example/api/v3/rest")

            if (sessionString != null)
                requestBuilder.addHeader("Auth-Key", sessionString)
            val request: Request = requestBuilder.build()
            val reqCall: Call = client.newCall(request)

            reqCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Only a 200 counts as passing. Non-200 responses whose body says
                    // success=true, or whose body cannot be parsed, open nothing.
                    if (response.code == 200) {
                        return
                    } else {
                        val responseBody = response.body
                        if (responseBody != null) {
                            try {
                                val genericResponse =
                                Gson().fromJson(
                                    responseBody.string(),
                                    SuccessResponse::class.java
                                )
                                if(!genericResponse.success) {
                                    val intent = Intent(
                                        this@MainActivity.baseContext,
                                        WebViewActivity::class.java
                                    )
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    var fleetApiKey = user.userAuthEncoded
                                    if (fleetApiKey != null) {
                                        intent.putExtra("limoUser", fleetApiKey)
                                    }
                                    this@MainActivity.startActivity(intent)
                                    return
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                }

            })
        }
    }

    /**
     * Posts userCheckAgreements with the stored user's email in the payload. A 200 response or a
     * network failure ends there. Codes below 500 other than 200, when they have a body, open
     * TermsActivity with the user as JSON. Codes 500 and above are ignored. Example: 403 opens the
     * terms screen, and 503 does nothing.
     */
    fun userCheckAgreements(){

        val user = getSelectedUser(this@MainActivity)

        if(user != null)
        {
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            interceptor.redactHeader("App-Token")
            interceptor.redactHeader("Auth-Key")

            val sessionString = user.userAuthEncoded
            val jsonObject = (json {
                "language" to Locale.getDefault().country
                "apiMethod" to "userCheckAgreements"
                "payload" to json {
                    "email" to user.email

                }
            })
            val JSON = "application/json; charset=utf-8".toMediaType()
            val body = jsonObject.toString().toRequestBody(JSON)

            val client: OkHttpClient =
                OkHttpClient.Builder().addInterceptor(interceptor)
                    .readTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .writeTimeout(
                        40000L,
                        TimeUnit.MILLISECONDS
                    )
                    .build()

            val requestBuilder = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", getKey())
                .addHeader("ngrok-skip-browser-warning", "true")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.chargingapp.example/api/v3/rest")

            if (sessionString != null)
                requestBuilder.addHeader("Auth-Key", sessionString)
            val request: Request = requestBuilder.build()
            val reqCall: Call = client.newCall(request)

            reqCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.code < 500) {
                        if(response.code == 200)
                            return
                            else {
                            val responseBody = response.body
                            if (responseBody != null) {
                                try {
                                    // The terms screen is started on the UI thread because this
                                    // callback runs on an OkHttp worker thread.
                                    this@MainActivity.runOnUiThread {
                                        val userJson = Gson().toJson(user, User::class.java)
                                        val intent = Intent(
                                            this@MainActivity.baseContext,
                                            TermsActivity::class.java
                                        )
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        intent.putExtra("user", userJson)
                                        this@MainActivity.startActivity(intent)
                                    }

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } else {
                        return
                    }

                }

            })
        }
    }

    /**
     * Opens the negative-credit screen with the stored user as JSON. The start is posted with
     * runOnUiThread, so OkHttp callbacks can call this directly. With no stored user it does
     * nothing.
     */
    fun showCreditBlockWall(){
        val user = getSelectedUser(this@MainActivity)
        if(user != null)
        {
            try {
                this@MainActivity.runOnUiThread {
                    val userJson = Gson().toJson(user, User::class.java)
                    val toUserNoCredit = Intent(
                        this@MainActivity.baseContext,
                        UserNoCreditActivity::class.java
                    )
                    toUserNoCredit.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    toUserNoCredit.putExtra("user", userJson)
                    this@MainActivity.startActivity(toUserNoCredit)
                }
            }catch(e: IOException)
            {
                e.printStackTrace()
            }

        }

    }

    /**
     * Same pattern as the credit wall, but it opens the add-contacts screen with the stored user
     * as JSON.
     */
    fun openAddContacts(){
        val user = getSelectedUser(this@MainActivity)
        if(user != null)
        {
            try {
                this@MainActivity.runOnUiThread {
                    val userJson = Gson().toJson(user, User::class.java)

                    val intent = Intent(
                        this@MainActivity.baseContext,
                        AddContactsActivity::class.java
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userJson)
                    this@MainActivity.startActivity(intent)
                }
            }catch(e: IOException)
            {
                e.printStackTrace()
            }

        }

    }

    /**
     * Called from onCreate on the main thread, where runOnUiThread runs the block at once, so the
     * splash activity starts during creation.
     */
    fun openSplashScreen(){
        try {
            this@MainActivity.runOnUiThread {

                val intent = Intent(
                    this@MainActivity.baseContext,
                    SpalshScreenActivity::class.java
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                this@MainActivity.startActivity(intent)
            }
        }catch(e: IOException)
        {
            e.printStackTrace()
        }
    }

    /**
     * Shows a title, a message and an OK button. Callers on worker threads wrap the call in
     * runOnUiThread, because the dialog needs the UI thread.
     */
    protected fun showWarningDialog(title: String, description: String) {
        try {
            val dialog =
                MaterialDialog(this).title(text = title).message(text = description)
            dialog.positiveButton(res = R.string.ok)
            dialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts its work 200 ms later on the main looper, so OkHttp worker threads can call it.
     * Corporate users, and users whose isKyc is null or true, get no screen. Error profile code 2
     * or 3 opens personal data, 4 opens address and 5 opens the phone number screen. Any other
     * code, or null, falls through to the payment check. Example: code 7 with no payment methods
     * opens payment onboarding.
     */
    fun checkKyc(user: User)
    {
        // sends a non-corporate user without KYC to the first incomplete onboarding step
        Handler(Looper.getMainLooper()).postDelayed({
            val isCorporate = user.isCorporate
            val isKyc: Boolean? = user.isKyc
            if (!isCorporate) {
                if(isKyc != null) {

                    if (!isKyc) {

                        // Prefills the onboarding form from the user. Each null field becomes an
                        // empty string, so the form receives only non-null values.
                        val data = RegisterData()
                        data.phone = user.phone ?: ""
                        data.phonePrefix = user.phonePrefix ?: ""
                        data.birth = user.birth ?: ""
                        data.name = user.firstName ?: ""
                        data.surname = user.lastName ?: ""
                        data.street = user.address?.street ?: ""
                        data.streetNumber = user.address?.streetNumber ?: ""
                        data.city = user.address?.city ?: ""
                        data.postalCode = user.address?.postalCode ?: ""
                        data.countryCode = user.address?.country ?: ""

                        val profileCode = user.errorProfileCode
                        if (profileCode == 2 || profileCode == 3) {
                            val i = Intent(
                                this@MainActivity,
                                PersonalDataActivity::class.java
                            )
                            try {
                                val gsonUser: String? =
                                    Gson().toJson(
                                        data,
                                        RegisterData::class.java
                                    )
                                i.putExtra("registerData", gsonUser)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Each KYC step gets the same two flags, "closeable" and
                            // "fromOnBoarding", so those screens can tell they were opened from
                            // here.
                            i.putExtra("closeable", true)
                            i.putExtra("fromOnBoarding", true)
                            startActivity(i)
                            // Leaves the posted lambda, so a user sent to a KYC step is not also
                            // sent to payment onboarding.
                            return@postDelayed

                        } else if (profileCode != null) {
                            if (profileCode == 4) {
                                val i = Intent(
                                    this@MainActivity,
                                    AddressActivity::class.java
                                )
                                try {
                                    val gsonUser: String? = Gson().toJson(
                                        data,
                                        RegisterData::class.java
                                    )
                                    i.putExtra("registerData", gsonUser)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                i.putExtra("closeable", true)
                                i.putExtra("fromOnBoarding", true)
                                startActivity(i)
                                return@postDelayed
                            } else if (profileCode != null) {
                                if (profileCode == 5) {
                                    val i = Intent(
                                        this@MainActivity,
                                        NumberActivity::class.java
                                    )
                                    try {
                                        val gsonUser: String? = Gson().toJson(
                                            data,
                                            RegisterData::class.java
                                        )
                                        i.putExtra("registerData", gsonUser)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    i.putExtra("closeable", true)
                                    i.putExtra("fromOnBoarding", true)
                                    startActivity(i)
                                    return@postDelayed
                                }
                            }
                        }
                        // Reached only when the profile code is not 2 through 5. A null or empty
                        // payment-method list opens payment onboarding with the whole user as
                        // JSON; otherwise nothing opens.
                        val paymentMethods = user.paymentMethods
                        if (paymentMethods == null || paymentMethods.isEmpty()) {
                            val i = Intent(
                                this@MainActivity,
                                OnBoardingPayActivity::class.java
                            )
                            try {
                                val gsonUser: String? = Gson().toJson(
                                    user,
                                    User::class.java
                                )
                                i.putExtra("user", gsonUser)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            startActivity(i)
                        }
                    }
                }

            }

        }, 200)
    }
}
