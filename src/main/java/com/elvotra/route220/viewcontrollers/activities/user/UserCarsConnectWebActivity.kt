/*
 * Hosts a web page in a WebView for connecting a car and returns a result to the activity that
 * launched it. onCreate turns on JavaScript, loads the "url" extra and sets up the toolbar. The
 * WebViewClient shows the progress bar while a page loads and watches each history update. When a
 * visited URL contains "/complete", it waits 900 ms, reads the page body through JavaScript and
 * finishes with RESULT_OK. The "vehicleId" extra is added only when the text cut from the body
 * passes useRegex.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser

class UserCarsConnectWebActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    /**
     * Wraps the base context with the Lokalise wrapper, so strings this activity resolves go
     * through that library.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_car_webview)

        webView = findViewById(R.id.webView)
        // evaluateJavascript below needs JavaScript enabled to return the body contents.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Called each time the WebView records a URL in its history. Any URL containing
            // "/complete" in its path or query triggers the read, and each matching update
            // schedules its own delayed read.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (url?.contains("/complete") == true) {
                    // Cargar el contenido del <body> como string
                    val handler = Handler(Looper.getMainLooper())
                    // The read is posted to the main looper because WebView methods must run on
                    // the UI thread. The 900 ms delay leaves the completed page time to fill its
                    // body.
                    handler.postDelayed({
                        // The callback receives the result JSON-encoded, so the string starts with
                        // a quote character and carries escape sequences; the offsets below count
                        // positions in that encoded string.
                        webView.evaluateJavascript("document.body.innerHTML") { html ->
                            // Extrae el ID del vehículo de una posición fija del HTML
                            val substringFromIndex = try {
                                // Takes characters 899 to 922, which is 24 characters. A result
                                // shorter than 923 characters throws and is caught, giving null,
                                // and a null result also gives null.
                                html?.substring(899, 923)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                            // Example: a 24-character run of only 0-9, a-f or A-F becomes the
                            // vehicleId extra. A quote, a tag bracket or any other character sends
                            // the else branch, which still reports RESULT_OK but without data.
                            if (substringFromIndex != null && useRegex(substringFromIndex)) {
                                val intent = Intent()
                                intent.putExtra("vehicleId", substringFromIndex)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } else {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }
                    }, 900) // Espera 900 ms antes de leer el contenido
                }

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE


            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


            }


        }

        // Without a "url" extra nothing is loaded and the WebView stays empty.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
        initToolbar()

    }

    /**
     * Returns true only when the whole input consists of hexadecimal digits. matches requires a
     * full-string match, and an empty input fails because + needs at least one character.
     */
    private fun useRegex(input: String): Boolean {
        val regex = "[0-9a-fA-F]+".toRegex(setOf(RegexOption.IGNORE_CASE))
        return regex.matches(input)
    }


    /**
     * Read from the launching intent on every access; when it is null, the toolbar keeps the title
     * from the layout.
     */
    private val toolbarTitle: String?
        get() = intent.getStringExtra("toolbar")

    /**
     * The close icon routes through onBackPressed, so leaving this way finishes without calling
     * setResult and the caller gets the default RESULT_CANCELED.
     */
    private fun initToolbar() {
        toolbarTitle?.let {
            findViewById<Toolbar>(R.id.tabsToolbar).title = it
        }
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { onBackPressed() }
    }
    private fun setCustomTheme() {
        val user = getSelectedUser(this@UserCarsConnectWebActivity)
        user?.let {
            it.customizationType?.let { type ->
                if (type == CustomizationType.MOBILIZE.value) {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                } else if (type == CustomizationType.LEASEPLAN.value) {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                } else if (type == CustomizationType.PARKINGPLUS.value) {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }
    private fun recreateTheme() {
    }
}
