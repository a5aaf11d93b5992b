/*
 * Hosts a web page in a WebView and turns JavaScript messages from that page into native sign-in
 * and profile refreshes. onCreate applies a customization style from the selected user, builds the
 * toolbar, configures the WebView with three JavaScript bridges, asks Firebase for a messaging
 * token, and then sets the night mode from the stored theme preference. The page that loads
 * depends on which intent extra is found first, in a fixed priority order. Three of these pages
 * are posted through OkHttp on a background thread, and the returned HTML is handed back to the
 * WebView on its own thread. Bridge calls end in loginUser or updateUser, whose LiveData observers
 * store the user encrypted in preferences and finish the activity.
 */
package com.elvotra.route220.viewcontrollers.activities

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.PayloadRequest
import com.elvotra.route220.models.requests.deviceToken.DevicePayloadRequest
import com.elvotra.route220.models.requests.user.AuthToken
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.profile.UserProfileDataSourceImpl
import com.elvotra.route220.repository.deviceToken.DeviceTokenRepositoryImpl
import com.elvotra.route220.repository.profile.UserProfileRepositoryImpl
import com.elvotra.route220.util.AESEncryption
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.appVersionName
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.util.deviceModel
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.getStringFromPref
import com.elvotra.route220.util.getUUID
import com.elvotra.route220.util.osVersion
import com.elvotra.route220.util.saveStringToPref
import com.elvotra.route220.util.unSelectAllUsers
import com.elvotra.route220.viewcontrollers.activities.user.token.DeviceTokenViewModel
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModel
import com.elvotra.route220.viewcontrollers.fragments.profile.UserProfileViewModelFactory

import java.net.URLEncoder

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebViewActivity : AppCompatActivity() {
    /**
     * Assigned in initWebView, so isAppPage and the background posting paths work only after
     * initWebView has run.
     */
    private lateinit var webView: WebView
    /**
     * Set to true by onPageFinished after each page completes and never reset afterwards.
     */
    private var isPageLoaded = false
    /**
     * Stays null until the Firebase token task succeeds. getUserDetails reads it to register the
     * token again after a new user signs in.
     */
    private var userDeviceToken: String? = null

    /**
     * Wraps the base context with the Lokalise wrapper so that resources resolved through this
     * activity go through it. The double-bang throws if the framework passes null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(
            LokaliseContextWrapper.wrap(
                newBase!!
            )
        )
    }

    /**
     * setCustomTheme must run before setContentView so the applied style reaches the inflated
     * views. initToolbar and initWebView need the inflated layout, and initTheme runs last because
     * changing the default night mode can make AppCompat recreate the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            setCustomTheme()
            setContentView(R.layout.activity_web_view)
            initToolbar()
            initWebView()
            getDeviceToken()
            initTheme()
    }

    /**
     * A missing "theme" preference returns early and leaves the current default mode untouched.
     * "dark_theme" forces night mode, "light_theme" forces day mode, and any other stored value
     * (for example "blue") follows the system setting.
     */
    private fun initTheme() {
            val theme = getTheme(
                this
            ) ?: return
        if (theme == "dark_theme") {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate
                    .MODE_NIGHT_YES
            )
        } else if (theme == "light_theme") {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate
                    .MODE_NIGHT_NO
            )
        } else {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate
                    .MODE_NIGHT_FOLLOW_SYSTEM
            )
        }
    }

    private fun recreateTheme() {}
    /**
     * Overlays the style with force set to true, so its attributes replace the manifest theme's.
     * If no user is selected, or the customization type matches none of the three values, the
     * manifest theme stays as it is.
     */
    private fun setCustomTheme() {
        val user = getSelectedUser(
            this
        )

        user?.let {

            when(it.customizationType) {
                CustomizationType.MOBILIZE.value -> {
                    this.theme.applyStyle(R.style.MobilizeAppTheme, true)
                }
                CustomizationType.LEASEPLAN.value -> {
                    this.theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }
                CustomizationType.PARKINGPLUS.value -> {
                    this.theme.applyStyle(R.style.ParkingAppTheme, true)
                }
                else -> {}
            }
        }
    }
    /**
     * Takes a Context parameter, so it is an overload and does not replace Activity.getTheme(). It
     * returns whatever string the preference helper stores under "theme".
     */
    private fun getTheme(context: Context?): String? {
        return getStringFromPref(
            context,
            "theme"
        )
    }

    /**
     * The Firebase task completes asynchronously and its listener runs later. On failure the
     * exception is logged and userDeviceToken stays null, so no registration happens from here or
     * after a later sign-in.
     */
    private fun getDeviceToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(
                        "Firebase Token",
                        "Fetching FCM registration token failed",
                        task.exception
                    )
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token: String? = task.result
                Log.w(
                    "Firebase Token",
                    "Devide Token: $token"
                )
                // Kept on the activity because a sign-in that finishes after this point registers
                // the token again through getUserDetails.
                userDeviceToken = token
                token?.let {
                    registerUserDeviceToken(
                            it
                        )
                }
            }
    }

    private fun initToolbar() {
        // Without a "toolbar" extra, the title from the layout is kept. The extra is read twice,
        // once for the null check and once for the value.
        if (getToolbarTitle() != null) findViewById<Toolbar?>(R.id.tabsToolbar).title =
            getToolbarTitle()
        findViewById<Toolbar?>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar?>(R.id.tabsToolbar)
            .setNavigationOnClickListener {
                // onBackPressed is overridden to finish, so the close icon always leaves the
                // activity instead of stepping back through WebView history.
                onBackPressed()
            }
    }

    /**
     * Clients and settings are set first and the bridges are added before any load starts, so the
     * first page can already call window.login, window.registered and window.close.
     */
    private fun initWebView() {
        webView = findViewById(R.id.webView)
        webView.setWebViewClient(
            MyWebViewClient()
        )
        webView.setWebChromeClient(
            ChromeClient()
        )
        // Enable JavaScript
        webView.getSettings().javaScriptEnabled = true
        // Every load goes to the network and ignores cached copies.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        val settings = webView.getSettings()
        // Replaces the device's default user agent with a fixed mobile Chrome string, so the
        // server sees the same agent whatever WebView version is installed.
        settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.5481.65 Mobile Safari/537.36"
        // forceDark exists only from Android Q onward. It is switched on only when the current
        // configuration is in night mode; otherwise the WebView default is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                settings.forceDark = WebSettings.FORCE_DARK_ON
            }
        }

        // Add the JavaScript interface
        webView.addJavascriptInterface(object : Any() {
            // Expects a JSON string shaped like {"body":{"email":"e","password":"p"}}. A missing
            // "body", "email" or "password" key makes getJSONObject or getString throw
            // JSONException on the bridge thread, and nothing further happens.
            @JavascriptInterface
            fun postMessage(body: String) {
                // JavascriptInterface methods run on a WebView background thread, so parsing
                // happens here and all UI work is posted through runOnUiThread.
                val data = JSONObject(body)
                val email = data.getJSONObject("body").getString("email")
                val password = data.getJSONObject("body").getString("password")

                runOnUiThread {
                    // Checked on the UI thread because WebView.url must be read there. The sign-in
                    // runs only when the current page is under the app's own HTTPS host.
                    if (!isAppPage()) return@runOnUiThread
                    findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                    loginUser(
                        email,
                        password
                    )
                }
            }
        }, "login")
        webView.addJavascriptInterface(object : Any() {
            // Same handling as the "login" bridge: the credentials the page sends after
            // registration are used to sign in straight away.
            @JavascriptInterface
            fun postMessage(body: String) {
                val data = JSONObject(body)
                val email = data.getJSONObject("body").getString("email")
                val password = data.getJSONObject("body").getString("password")

                runOnUiThread {
                    if (!isAppPage()) return@runOnUiThread
                    findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                    loginUser(
                        email,
                        password
                    )
                }
            }
        }, "registered")
        webView.addJavascriptInterface(object : Any() {
            // The body argument is ignored. With a selected user, its details are fetched again
            // using the stored encoded credentials and saved. With no selected user, the activity
            // finishes at once without the host check.
            @JavascriptInterface
            fun postMessage(body: String) {
                val user =
                    getSelectedUser(this@WebViewActivity)
                user?.let { nonNullUser ->
                    val userProfileViewModel =
                        ViewModelProvider(
                            this@WebViewActivity,
                            UserProfileViewModelFactory(
                                getUserRequest(),
                                UserProfileRepositoryImpl(
                                    UserProfileDataSourceImpl(
                                        ApiService(this@WebViewActivity)
                                    )
                                )
                            )
                        )[UserProfileViewModel::class.java]
                    runOnUiThread {
                        if (!isAppPage()) return@runOnUiThread
                        findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.VISIBLE
                        updateUser(
                            userProfileViewModel,
                            nonNullUser.userAuthEncoded!!,
                            nonNullUser.userPassword
                        )
                    }
                } ?: finish()
            }
        }, "close")

        // Extras are tried in this order and only the first one present is used. For example, an
        // intent carrying both "postData" and "url" posts the registration form and ignores the
        // URL. With no extras at all, the built-in tour page loads.
        if (getPostData() != null) {
            postUrlWithData()
        } else if (getPostDataShipping() != null) {
            postUrlWithDataShipping()
        } else if (getPostDataInvoice() != null) {
            postUrlWithDataInvoice()
        } else if (getLimoData() != null) {
            postUrlLimo()
        } else if (getPrivateMpsDetailsData() != null) {
            postUrlPrivateMpsDetails()
        } else if (getPrivateMpsPaysData() != null) {
            postUrlPrivateMpsPays()
        } else if (getUrl() != null) {
            getUrl()?.let { webView.loadUrl(it) }
        } else {
            webView.loadUrl("https://travel.chargenet.example/tour/")
        }
    }

    private fun getUrl(): String? {
        return intent.getStringExtra("url")
    }

    private fun isAppPage(): Boolean {
        // A page with no URL yet, or with a URL that has no host, counts as not an app page.
        val uri = Uri.parse(webView.url ?: return false)
        val host = uri.host ?: return false
        // Accepts only https with a host equal to the app's domain or ending in a dot plus that
        // domain. An http URL fails, and so does a host that merely ends with the domain's letters
        // without the dot.
        return uri.scheme == "https" &&
            (host == "chargenet.example" || host.endsWith(".chargenet.example"))
    }

    /**
     * This getter and the ones around it each return their intent extra, or null when the extra is
     * absent.
     */
    private fun getPostData(): String? {
        return intent.getStringExtra("postData")
    }

    private fun getPostDataShipping(): String? {
        return intent.getStringExtra("postDataShipping")
    }

    private fun getPostDataInvoice(): String? {
        return intent.getStringExtra("postDataInvoice")
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }

    private fun getLimoData(): String? {
        return intent.getStringExtra("limoUser")
    }

    private fun getPrivateMpsDetailsData(): String? {
        return intent.getStringExtra("privateMpsDetailsUser")
    }

    private fun getPrivateMpsPaysData(): String? {
        return intent.getStringExtra("privateMpsPayUser")
    }

    /**
     * Builds a one-field form body and lets WebView.postUrl load the response directly. URLEncoder
     * turns "a b&c" into "token=a+b%26c", so the value cannot split into extra form fields.
     */
    private fun postUrlLimo() {
        try {
            val postData =
                "token=" + URLEncoder.encode(getLimoData(), "UTF-8")
            webView.postUrl(
                "https://platform.chargenet.example/app/limo/register",
                postData.toByteArray()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same form-posting pattern as postUrlLimo, using the private details extra and its own
     * endpoint.
     */
    private fun postUrlPrivateMpsDetails() {
        try {
            val postData =
                "token=" + URLEncoder.encode(getPrivateMpsDetailsData(), "UTF-8")
            webView.postUrl(
                "https://platform.chargenet.example/app/mps/register",
                postData.toByteArray()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same form-posting pattern as postUrlLimo, using the private payment extra and the
     * payment-methods endpoint.
     */
    private fun postUrlPrivateMpsPays() {
        try {
            val postData =
                "token=" + URLEncoder.encode(getPrivateMpsPaysData(), "UTF-8")
            webView.postUrl(
                "https://platform.chargenet.example/app/mps/payment-methods",
                postData.toByteArray()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The extra is sent unchanged, so the caller must pass an already form-encoded string. The
     * request runs on AsyncTask's background executor because network calls are not allowed on the
     * main thread.
     */
    private fun postUrlWithData() {
        try {
            AsyncTask.execute {
                try {
                // getPostData was checked to be non-null before this method was chosen, which the
                // double-bang relies on.
                val body = getPostData()!!.toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
                val client = OkHttpClient()
                val request: Request = Request.Builder().url("https://platform.chargenet.example/app/register")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    .post(body)
                    .build()
                // This exception is thrown on the AsyncTask thread, so it is caught by the try/catch
                // inside the task, since the outer one only covers scheduling the task.
                val response = client.newCall(request).execute()
                // string() consumes the body, so it is read once into htmlData before it crosses
                // threads.
                if (response.body != null) {
                    val htmlData = response.body!!.string()
                    // loadDataWithBaseURL must run on the WebView's thread, so it is posted there.
                    // The base URL lets relative links and scripts in the returned HTML resolve
                    // against the endpoint.
                    webView.post(Runnable
                    {

                            webView.loadDataWithBaseURL(
                                "https://platform.chargenet.example/app/register",
                                htmlData,
                                "text/html",
                                "utf-8",
                                null
                            )

                    })
                }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same background POST and reload pattern as postUrlWithData, using the shipping extra and
     * endpoint.
     */
    private fun postUrlWithDataShipping() {
        try {
            AsyncTask.execute {
                try {
                val body = getPostDataShipping()!!.toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
                val client = OkHttpClient()
                val request: Request = Request.Builder().url("https://platform.chargenet.example/app/shipping")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                if (response.body != null) {
                    val htmlData = response.body!!.string()
                    webView.post(Runnable
                    {

                            webView.loadDataWithBaseURL(
                                "https://platform.chargenet.example/app/shipping",
                                htmlData,
                                "text/html",
                                "utf-8",
                                null
                            )

                    })
                }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same background POST and reload pattern as postUrlWithData, using the invoice extra and
     * endpoint.
     */
    private fun postUrlWithDataInvoice() {
        try {
            AsyncTask.execute {
                try {
                val body = getPostDataInvoice()!!.toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
                val client = OkHttpClient()
                val request: Request = Request.Builder().url("https://platform.chargenet.example/app/invoice-user-type")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                if (response.body != null) {
                    val htmlData = response.body!!.string()
                    webView.post(Runnable
                    {

                            webView.loadDataWithBaseURL(
                                "https://platform.chargenet.example/app/invoice-user-type",
                                htmlData,
                                "text/html",
                                "utf-8",
                                null
                            )

                    })
                }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps font, script and SVG extensions to fixed types and asks MimeTypeMap for the rest. For
     * example, "fonts/x.woff2?v=3" yields extension "woff2" and "application/font-woff2". An
     * unknown extension gives null.
     */
    fun getMimeType(url: String?): String? {
        var type: String? = null
        var extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            when (extension) {
                "js" -> return "text/javascript"
                "woff" -> return "application/font-woff"
                "woff2" -> return "application/font-woff2"
                "ttf" -> return "application/x-font-ttf"
                "eot" -> return "application/vnd.ms-fontobject"
                "svg" -> return "image/svg+xml"
                else -> type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
        }
        return type
    }

    /**
     * Writes page console output and alert text to the log under the "JSON" tag, then leaves
     * display to the default WebChromeClient behaviour.
     */
    inner class ChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Returning false reports the message as not handled.
            if (consoleMessage == null) return false
            Log.d("JSON", consoleMessage.message())
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Logs the JsResult object's default string form, not the user's answer.
            Log.d("JSON", result.toString())
            if (message != null) {
                Log.d("JSON", message)
            }
            return super.onJsAlert(view, url, message, result)
        }
    }

    inner class MyWebViewClient : WebViewClient() {

        /**
         * Only logs the URL. Returning false lets the WebView load every navigation in place, so
         * links never open outside the activity.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null) {
                Log.d("JSON", url)
            }
            return false
        }

        /**
         * Passes every resource request straight through, so nothing is intercepted or replaced.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {

                return super.shouldInterceptRequest(view, request)

        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Hides the progress bar after every finished page load.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            isPageLoaded = true
        }
    }

    /**
     * A bridge object whose processHTML receives the credentials as two separate arguments and
     * starts the same sign-in as the "login" bridge on the UI thread.
     */
    inner class InterceptUrl {

        @JavascriptInterface
        fun processHTML(email: String, password: String) {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE
                loginUser(
                    email,
                    password
                )
            }
        }
    }

    /**
     * If encryption returns null, nothing happens. Otherwise the stored encoded credentials are
     * cleared and all users deselected before the fetch, so a failed fetch leaves no user
     * selected.
     */
    private fun loginUser(email: String, password: String) {
        val encoded = encryptCredentials(email, password) ?: return
        saveStringToPref(
            this,
            "encoded_credentials",
            null
        )
        unSelectAllUsers(
            this
        )
        // ViewModelProvider returns the same UserProfileViewModel for this activity on later
        // calls, so the factory and repository built here take effect only on the first request.
        val userProfileViewModel = ViewModelProvider(
            this,
            UserProfileViewModelFactory(
                getUserRequest(),
                UserProfileRepositoryImpl(
                    UserProfileDataSourceImpl(
                        ApiService(this)
                    )
                )
            )
        )[UserProfileViewModel::class.java]
        getUserDetails(
            userProfileViewModel,
            encoded,
            password
        )
    }


    // Fetches the user details for the encoded credentials and stores the user as the selected one,
    // unless the same user is already stored
    private fun getUserDetails(
        userProfileViewModel: UserProfileViewModel,
        encodedString: String,
        password: String
    ) {
        // The observer is tied to the activity's lifecycle and runs for each value the LiveData
        // emits. A null response only hides the progress bar.
        userProfileViewModel.getUserDetails(
            encodedString
        ).observe(
            this
        ) { response ->
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            if (response == null) return@observe
            // The user is marked selected and given the credentials before serialization, so the
            // JSON that is compared and stored carries them.
            val user = response.user.also {
                it.isSelectedUser = true
                it.userAuthEncoded = encodedString
                it.userPassword = password
            }

            val gson = GsonBuilder().create()
            val userJson = gson.toJson(
                user
            )

            // Check whether this user details already exist
            if (checkForUserExists(
                    userJson
                )
            ) {
                // A user that is already stored stops here: nothing is saved, no token is
                // registered, and the activity stays open.
                Toast.makeText(
                    this,
                    "User already logged in",
                    Toast.LENGTH_SHORT
                ).show()
                return@observe
            } else {
                // A new sign-in registers the known Firebase token for this user as well.
                userDeviceToken?.let {
                    registerUserDeviceToken(
                        it
                    )
                }
            }

            // Deselects the stored users just before the new user is saved as the selected one.
            unSelectAllUsers(
                this
            )

            // Encrypt User in SharedPreferences
            encryptAndSave(
                userJson,
                encodedString
            )
            // The activity closes only after a new user has been saved.
            finish()
        }
    }

    // Fetches the user details again and stores the updated user
    private fun updateUser(
        userProfileViewModel: UserProfileViewModel,
        encodedString: String,
        password: String
    ) {
        // Unlike getUserDetails, this performs no duplicate check, no deselection and no token
        // registration, and it leaves the "encoded_credentials" preference as it is.
        userProfileViewModel.getUserDetails(
            encodedString
        ).observe(
            this
        ) { response ->
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            if (response == null) return@observe
            // isSelected is read before isSelectedUser = true overwrites it.
            var isSelected = response.user.isSelectedUser
            val user = response.user.also {
                it.isSelectedUser = true
                it.userPassword = password
                it.userAuthEncoded = encodedString
            }

            val userJson = Gson().toJson(
                user
            )
            encryptStoreUserInfo(
                this,
                userJson
            )
            finish()
        }
    }

    // Checks whether the user already exists or not
    // Compares the user from the API response with the stored users
    private fun checkForUserExists(userResponse: String): Boolean {
        // If nothing is stored, or decryption returns null, the user counts as new.
        val userJsonArray =
            decryptAndGetUserInfo(
                this
            ) ?: return false
        // The JSON is turned back into a User so that contains compares User objects through their
        // equals method.
        val responseObject =
            Gson().fromJson(
                userResponse,
                User::class.java
            )
        return userJsonArray.contains(
            responseObject
        )
    }

    /**
     * Builds a new ApiService, repository and view model for each call, on the application
     * context. Both callbacks are empty, so the outcome of the registration is not acted on.
     */
    private fun registerUserDeviceToken(token: String) {
        val api = ApiService(
            applicationContext
        )
        val repository = DeviceTokenRepositoryImpl(
            api
        )
        val viewModel = DeviceTokenViewModel(
            repository
        )
        viewModel.registerDevice(
            payloadRequest(
                token
            )
        ).enqueue(
            object : Callback<Any?> {
                override fun onResponse(
                    call: Call<Any?>,
                    response: Response<Any?>
                ) {
                }

                override fun onFailure(
                    call: Call<Any?>,
                    t: Throwable
                ) {
                }
            }
        )
    }

    // Encrypt User in SharedPreferences
    private fun encryptAndSave(userJson: String, encodedString: String) {
        // Saves the user and the encoded credentials together, so a later updateUser can fetch
        // details with the stored value.
        encryptStoreUserInfo(
            this,
            userJson
        )
        saveStringToPref(
            this,
            "encoded_credentials",
            encodedString
        )
    }

    /**
     * The credentials JSON is prefixed with the fixed string shown and encrypted through
     * AESEncryption. A null result makes loginUser stop before any state changes.
     */
    private fun encryptCredentials(email: String, password: String): String? {
        val credentials = credentialsToJSON(
            email,
            password
        )
        val encryptedCredentials = AESEncryption.encrypt(
            this,
            "----------------$credentials"
        )
        return encryptedCredentials
    }

    /**
     * Builds the user-details request with action "getUserDetail", the English language code and a
     * null third argument.
     */
    private fun getUserRequest(): UserRequest {
        return UserRequest(
            "getUserDetail",
            LanguagesEnum.ENGLISH.language,
            null
        )
    }

    /**
     * Wraps the given key in an AuthToken.
     */
    private fun getAuthToken(key: String): AuthToken {
        return AuthToken(
            key
        )
    }

    /**
     * JSONObject escapes quotes and backslashes in the values. On Android's org.json, "e" and "p"
     * become {"email":"e","password":"p"}.
     */
    private fun credentialsToJSON(email: String, password: String): String {
        val json = JSONObject()
        json.put(
            "email",
            email
        )
        json.put(
            "password",
            password
        )
        return json.toString()
    }

    /**
     * Builds the registration payload with the English language code and the action
     * "registerDeviceToken".
     */
    private fun payloadRequest(token: String): PayloadRequest {
        return PayloadRequest(
            LanguagesEnum.ENGLISH.language,
            "registerDeviceToken",
            deviceTokenPayloadRequest(
                token
            )
        )
    }

    /**
     * Collects the app version, device model, Firebase token, UUID from the base context, the
     * fixed platform name "Android" and the OS version, in the order the DevicePayloadRequest
     * constructor takes them.
     */
    private fun deviceTokenPayloadRequest(token: String): DevicePayloadRequest {
        val appVersion = appVersionName()
        val deviceModel = deviceModel()
        val deviceToken = token
        val uuid = getUUID(
            baseContext
        )
        val osVersion = osVersion()
        return DevicePayloadRequest(
            appVersion,
            deviceModel,
            deviceToken,
            uuid,
            "Android",
            osVersion
        )
    }

    /*TODO this is depricated need to fix this*/
    private fun changeStatusBarColor() {
        // The light status bar flag draws dark icons, which stay readable on the white bar set on
        // the next line.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        window.statusBarColor = Color.WHITE

    }

    /**
     * Finishes immediately, so the back key never navigates back within the WebView's page
     * history.
     */
    override fun onBackPressed() {
        finish()
    }
}
