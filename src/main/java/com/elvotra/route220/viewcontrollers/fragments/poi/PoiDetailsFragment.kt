/*
 * Shows the details sheet for one point of interest. newInstance packs an id, a JSON details
 * string and a navigation flag into the arguments, onCreate reads them back, and onViewCreated
 * parses the JSON with Gson and passes it to bindUI. bindUI loads a web page for the id and the
 * selected user into a WebView and fills in the title, address, categories and website link from
 * the payload. Outside navigation mode it also registers JavaScript bridges and a swipe listener.
 * The promo flags, navigation mode, bridge calls and swipes all change the sheet height through
 * moveGuideline.
 */
package com.elvotra.route220.viewcontrollers.fragments.poi

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.elvotra.route220.R
import com.elvotra.route220.adapters.CategoriesAdapter
import com.elvotra.route220.adapters.ConnectorAdapter
import com.elvotra.route220.adapters.ConnectorDetailsAdapter
import com.elvotra.route220.models.responses.markers.Category
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.util.OnSwipeUpListener
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment

import org.json.JSONObject

/**
 * Bundle keys that newInstance writes and onCreate reads, so both sides stay in step.
 */
private const val POI_ID = "poiId"
private const val DETAILS_OBJECT = "details"
private const val FROM_NAVIGATION = "navigation"

class PoiDetailsFragment : BaseFragment() {

    private var poiId: Int? = null
    /**
     * Raw details JSON. When it is null, onViewCreated returns before binding anything and before
     * it attaches the route and close listeners.
     */
    private var detailsJSONString: String? = null
    /**
     * When true, the sheet opens raised to 0.15 and bindUI installs no JavaScript bridges or swipe
     * handling.
     */
    private var isOpenedFromNavigation: Boolean = false
    private var poiDetailsResponse: PoiDetailsResponse? = null
    /**
     * bindUI fills this list, and CategoriesAdapter gets the list itself rather than a copy.
     */
    private val categories: MutableList<Category> = ArrayList()
    private lateinit var categoriesAdapter: CategoriesAdapter
    private var connectorAdapter: ConnectorAdapter? = null
    private var connectorDetailsAdapter: ConnectorDetailsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is absent, so poiId is never null once arguments
            // exist.
            poiId = it.getInt(POI_ID)
            detailsJSONString = it.getString(DETAILS_OBJECT)
            isOpenedFromNavigation = it.getBoolean(FROM_NAVIGATION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_poi_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The value is copied to a local so the null check smart-casts it for fromJson.
        val json = detailsJSONString
        if (json == null)
            return

        // A Gson parse error or any exception thrown inside bindUI is printed and swallowed, so
        // the view can be left partly bound.
        try {
            poiDetailsResponse = GsonBuilder().create().fromJson(json, PoiDetailsResponse::class.java)
            bindUI(poiDetailsResponse!!)

            // There are two separate promo signals: a "hasPromo" entry in flags, or a true
            // hasPromo field. Either one, or navigation mode, moves the guideline to 0.15, and
            // repeating the call just sets the same percent again.
            if (poiDetailsResponse?.payload != null && poiDetailsResponse?.payload!!.flags!= null && poiDetailsResponse?.payload!!.flags!!.contains("hasPromo")) {
                moveGuideline(0.15f)
            }
            if (poiDetailsResponse?.payload != null && poiDetailsResponse?.payload!!.hasPromo!= null && poiDetailsResponse?.payload!!.hasPromo!!) {
                moveGuideline(0.15f)
            }
            if (isOpenedFromNavigation) {
                moveGuideline(0.15f)
            }

        }catch (e: java.lang.Exception) { e.printStackTrace() }

        // Pops this fragment off the back stack, then broadcasts an Intent with action "route" for
        // any receiver registered on that action.
        view.findViewById<ConstraintLayout>(R.id.routeContainer).setOnClickListener {
            // Context is null after detach, so a late tap does nothing.
            val activity = context ?: return@setOnClickListener
            (activity as AppCompatActivity).supportFragmentManager.popBackStack()
            val intent = Intent("route")
            requireContext().sendBroadcast(intent)
        }

        view.findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            val activity = context ?: return@setOnClickListener
            (activity as AppCompatActivity).onBackPressed()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = context ?: return
    }

    private fun bindUI(poiDetailsResponse: PoiDetailsResponse) {

        // If no user is selected, userId is null and the template below writes the text "null"
        // into the page path.
        val selectedUser = getSelectedUser(requireContext())
        val userId = selectedUser?.id

        requireView().findViewById<WebView>(R.id.poiDetailsWebview).isClickable = true
        requireView().findViewById<WebView>(R.id.poiDetailsWebview).loadUrl("https://platform.poi-service.example/app/poi/${poiId}/${userId}")

        // PoiWebClient toggles the progress bar, and ChromeClient logs console output and alerts.
        requireView().findViewById<WebView>(R.id.poiDetailsWebview).webViewClient = PoiWebClient()

        requireView().findViewById<WebView>(R.id.poiDetailsWebview).webChromeClient = ChromeClient()
        // JavaScript must be on both for the page and for the addJavascriptInterface bridges
        // registered below.
        requireView().findViewById<WebView>(R.id.poiDetailsWebview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.poiDetailsWebview).settings.allowContentAccess = true
        requireView().findViewById<WebView>(R.id.poiDetailsWebview).settings.allowFileAccess = true

        // setForceDark exists only from Android Q (API 29) onward. It is applied only when the
        // system night mode bit equals UI_MODE_NIGHT_YES.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                requireView().findViewById<WebView>(R.id.poiDetailsWebview).settings.setForceDark(WebSettings.FORCE_DARK_ON)
            }
        }

        // Without a payload, only the WebView is set up, and the text fields, categories and link
        // keep their layout defaults.
        val payload = poiDetailsResponse.payload ?: return

        if (payload.categories != null) {
            categories.addAll(payload.categories)
            initCategoriesAdapter()
        }

        if (payload.name != null) {
            requireView().findViewById<TextView>(R.id.poiTitle).text = payload.name
        }

        // address
        if (payload.address != null) {
            // Each present part is appended to the view's current text. For example, street "Main
            // 1", postal code "1000", city "Town" and country "X" give "Main 1 - 1000 Town, X".
            if (payload.address.street != null) {
                requireView().findViewById<TextView>(R.id.poiAddress).text = payload.address.street
            }
            if (payload.address.postalCode != null) {
                requireView().findViewById<TextView>(R.id.poiAddress).text = "${requireView().findViewById<TextView>(R.id.poiAddress).text} - ${payload.address.postalCode}"
            }
            if (payload.address.city != null) {
                requireView().findViewById<TextView>(R.id.poiAddress).text = "${requireView().findViewById<TextView>(R.id.poiAddress).text} ${payload.address.city}"
            }
            if (payload.address.country != null) {
                requireView().findViewById<TextView>(R.id.poiAddress).text = "${requireView().findViewById<TextView>(R.id.poiAddress).text}, ${payload.address.country}"
            }
        }

        // The link row is shown only when a website exists. Tapping it fires ACTION_VIEW, and a
        // failure such as having no app to handle the URI is printed.
        if (payload.website != null) {
            requireView().findViewById<LinearLayout>(R.id.viewOpen).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.viewOpen).setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(payload.website)
                    startActivity(intent)
                } catch (e: Exception) { e.printStackTrace() }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewOpen).visibility = View.GONE
        }


        // JavaScript bridges and swipe handling exist only when the sheet was not opened from
        // navigation.
        if (!isOpenedFromNavigation) {
            // Page actions: open a website, write a mail or dial a phone number
            requireView().findViewById<WebView>(R.id.poiDetailsWebview).addJavascriptInterface(object {
                // The page calls message.postMessage with JSON such as
                // {"body":{"scope":"phone","value":"123"}}, and scope selects the action. A
                // missing body, scope or value key makes getJSONObject or getString throw
                // JSONException.
                @JavascriptInterface
                fun postMessage(body: String) {
                    val json = JSONObject(body)
                    val scope = json.getJSONObject("body").getString("scope")
                    val value = json.getJSONObject("body").getString("value")
                    if (scope == "website") {
                        val uri = Uri.parse(value)
                        // Only http and https values are opened, and other schemes are dropped
                        // without notice.
                        if (isWebUri(uri)) {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW)
                                // CATEGORY_BROWSABLE limits the match to activities that accept
                                // links opened from a browser.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.data = uri
                                startActivity(intent)
                            } catch (e: Exception) { e.printStackTrace() }
                        }
                    }
                    if (scope == "mail") {
                        // The value is appended to the scheme as is. ACTION_SENDTO with mailto
                        // targets mail apps, and ACTION_DIAL below opens the dialer with the
                        // number filled in but does not place the call.
                        val uri = Uri.parse("mailto:${value}")
                        try {
                            val intent = Intent(Intent.ACTION_SENDTO)
                            intent.data = uri
                            startActivity(intent)
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                    if (scope == "phone") {
                        val uri = Uri.parse("tel:${value}")
                        try {
                            val intent = Intent(Intent.ACTION_DIAL)
                            intent.data = uri
                            startActivity(intent)
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            }, "message")

            // Messages posted here are parsed but otherwise ignored
            requireView().findViewById<WebView>(R.id.poiDetailsWebview).addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    val json = JSONObject(message)
                    val value = json.getJSONObject("body").getString("value")

                }
            }, "undefined")

            requireView().findViewById<WebView>(R.id.poiDetailsWebview).addJavascriptInterface(object {
                // Any call from the page through "open", whatever its argument, moves the
                // guideline to 0.15.
                @JavascriptInterface
                fun postMessage(message: String) {
                    moveGuideline(0.15f)

                }
            }, "open")

            // Swipe handling on the fragment's root view: swiping up moves the guideline to 0.15,
            // nearer the top, and swiping down moves it to 0.7.
            requireView().setOnTouchListener(object: OnSwipeUpListener(requireContext()) {
                override fun onTop() {
                    moveGuideline(0.15f)
                }

                override fun down() {
                    moveGuideline(0.7f)
                }
            })
        }
    }

    /**
     * If the scheme is null, String?.equals returns false, so a scheme-less value such as
     * "example" is rejected.
     */
    private fun isWebUri(uri: Uri): Boolean =
        uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)

    /**
     * JavascriptInterface methods run on a background thread, so the guideline change is posted to
     * the UI thread. It returns silently once the fragment is detached. percent is the guideline's
     * position as a fraction of its parent.
     */
    internal fun moveGuideline(percent: Float) {
        val activity = context ?: return
        (activity as AppCompatActivity).runOnUiThread {
            requireView().findViewById<Guideline>(R.id.guideline).setGuidelinePercent(percent)
        }
    }

    private fun initCategoriesAdapter() {
        // Categories show as one horizontal row. setHasFixedSize tells RecyclerView that adapter
        // changes do not resize it.
        requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).setHasFixedSize(true)
        categoriesAdapter = CategoriesAdapter(requireContext(), categories)
        requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).adapter = categoriesAdapter
    }

    /**
     * Shows the progress bar from page start until page finish. It uses the qualified this to
     * reach the fragment's view, because the view parameter here is the WebView. The null-safe
     * calls make events that arrive after the view is destroyed do nothing.
     */
    private inner class PoiWebClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            this@PoiDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            this@PoiDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    /**
     * Logs console messages and alert text under the tag "JSON", and returns the super results so
     * WebView's default handling still applies.
     */
    inner class ChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // A null message is reported as not handled.
            if (consoleMessage == null) return false
            Log.d("JSON", consoleMessage.message())
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            Log.d("JSON", result.toString())

            if (message != null) {
                Log.d("JSON", message)
            }

            return super.onJsAlert(view, url, message, result)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: Int, json: String, isFromNavigation: Boolean) =
            PoiDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt(POI_ID, param1)
                    putString(DETAILS_OBJECT, json)
                    putBoolean(FROM_NAVIGATION, isFromNavigation)
                }
            }
    }
}
