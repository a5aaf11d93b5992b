/*
 * Shows a point of interest as a bottom sheet. onCreate reads the id, the serialized details and
 * the navigation flag from the arguments and parses the details with Gson, and onViewCreated binds
 * them only when parsing succeeded. bindUI loads the POI page for the selected user into a
 * JavaScript-enabled web view and fills the title, address and website from the payload. Unless
 * the sheet was opened from navigation, it also registers the JavaScript bridges. PoiWebClient
 * records in a volatile flag whether the current page is on the POI host, and the message bridge
 * acts only while that flag is set.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.poi

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.GsonBuilder
import com.elvotra.route220.R
import com.elvotra.route220.adapters.CategoriesAdapter
import com.elvotra.route220.models.responses.markers.Category
import com.elvotra.route220.models.responses.poi.PoiDetailsResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.getPx
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.fragments.map.MapFragment
import org.json.JSONObject

/**
 * Argument keys shared by newInstance and onCreate; POI_ID also names the id extra in the route
 * broadcast.
 */
private const val POI_ID = "poiId"
private const val DETAILS_OBJECT = "details"
private const val FROM_NAVIGATION = "navigation"

/**
 * A bottom sheet showing the details of a point of interest.
 * Use the [PoiDetailsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PoiDetailsFragment : SuperBottomSheetFragment() {

    /**
     * Set in onCreate; Bundle.getInt yields 0 when the key is absent, so this stays null only when
     * there are no arguments.
     */
    private var poiId: Int? = null
    private var detailsJSONString: String? = null
    private var isOpenedFromNavigation: Boolean = false
    /**
     * Stays null when there is no details JSON or Gson fails, which skips bindUI and makes
     * isSheetAlwaysExpanded return false.
     */
    private var poiDetailsResponse: PoiDetailsResponse? = null
    /**
     * bindUI appends the payload categories here, and this same list instance is handed to
     * CategoriesAdapter.
     */
    private var categories: ArrayList<Category> = ArrayList()
    private lateinit var categoriesAdapter: CategoriesAdapter
    /**
     * Assigned from outside; only onDismiss reads it, and a null value skips the callback.
     */
    var mapFragment: MapFragment? = null

    /**
     * Written by PoiWebClient on the UI thread and read by the message bridge, which WebView calls
     * on its own background thread, so writes must be visible across threads.
     */
    @Volatile
    private var isPoiHostPageLoaded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            poiId = it.getInt(POI_ID)
            detailsJSONString = it.getString(DETAILS_OBJECT)
            isOpenedFromNavigation = it.getBoolean(FROM_NAVIGATION)
        }

        // With no details string the fragment keeps a null response and returns early.
        val detailsJSONString = detailsJSONString ?: return
        try {
            this.poiDetailsResponse =
                GsonBuilder().create().fromJson(detailsJSONString, PoiDetailsResponse::class.java)
        } catch (ex: Exception) {
            // Malformed JSON is only printed; the response stays null and the view keeps its
            // layout defaults.
            ex.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view returned by super is not used; the sheet content is the inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_poi_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val poiDetailsResponse = this.poiDetailsResponse
        if (poiDetailsResponse != null) {
            bindUI(poiDetailsResponse)
        }

        this.requireView().findViewById<ConstraintLayout>(R.id.routeContainer).setOnClickListener {
            // Clicks after detach are ignored, because requireContext would throw without a
            // context.
            if (context == null) return@setOnClickListener
            // Receivers registered for the route action get the POI id under the poiId key, and
            // then the sheet closes.
            val mIntent = Intent("route").putExtra(POI_ID, poiId)
            requireContext().sendBroadcast(mIntent)
            dismiss()
        }

        this.requireView().findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            if (context == null) return@setOnClickListener
            dismiss()
        }

        // While the sheet is expanded the web view keeps the touch events to scroll its content
        this.requireView().findViewById<WebView>(R.id.poiDetailsWebview)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // While expanded, the parent is stopped from intercepting so the web view
                    // scrolls; the event is then dispatched once.
                    if ((v != null) && behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                        v.parent.requestDisallowInterceptTouchEvent(true)
                        return v.onTouchEvent(event)
                    }
                    // Outside the expanded state the parent may still intercept the gesture; with
                    // a null view the event is reported as consumed.
                    return v?.onTouchEvent(event) ?: true
                }

            })
        this.requireView().findViewById<ImageButton>(R.id.share).setOnClickListener {
            try {
                // The POI id is the last path segment; a null id would be written as the text
                // null.
                val shareUrl = "https://platform.poi-host.example/share/partner/poi/${this.poiId}"
                val shareBody = shareUrl
                val shareSub = "Subject"
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                requireContext().startActivity(
                    Intent.createChooser(
                        sharingIntent,
                        getString(R.string.share_description)
                    )
                )
            } catch (e: Exception) {
                // Failures such as no app being able to show the chooser are only printed.
                e.printStackTrace()
            }
        }
    }

    private fun bindUI(poiDetailsResponse: PoiDetailsResponse) {
        // Without a selected user, userId is null and the loaded page path ends in null; for poiId
        // 7, the last two segments are 7/null.
        val user: User? = getSelectedUser(requireContext())
        val userId = user?.id

        this.requireView().findViewById<WebView>(R.id.poiDetailsWebview).isClickable = true
        this.requireView().findViewById<WebView>(R.id.poiDetailsWebview)
            .loadUrl("https://platform.poi-host.example/app/poi/${this.poiId}/$userId")
        // PoiWebClient toggles the progress bar and sets the host flag that gates the message
        // bridge.
        this.requireView().findViewById<WebView>(R.id.poiDetailsWebview).webViewClient =
            PoiWebClient()
        this.requireView().findViewById<WebView>(R.id.poiDetailsWebview).webChromeClient =
            ChromeClient()

        val webviewSettings = this.requireView().findViewById<WebView>(R.id.poiDetailsWebview)
            .settings
        // JavaScript is needed for the page and for the bridges added below; file access is off
        // while content provider access stays on.
        webviewSettings.javaScriptEnabled = true
        webviewSettings.allowContentAccess = true
        webviewSettings.allowFileAccess = false

        // forceDark exists only from API 29, and it is switched on only when the system UI is in
        // night mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                this.requireView()
                    .findViewById<WebView>(R.id.poiDetailsWebview).settings
                    .forceDark = WebSettings.FORCE_DARK_ON
            }
        }

        // Without a payload the method stops here, so the text fields keep their layout values and
        // neither JavaScript bridge is registered.
        val payload = poiDetailsResponse.payload ?: return

        if (payload.categories != null) {
            this.categories.addAll(payload.categories)
            this.initCategoriesAdapter()
        }

        if (payload.name != null) {
            this.requireView().findViewById<TextView>(R.id.poiTitle).text = payload.name
        }

        // The address is built by appending to the view's current text: street Main 1, postal code
        // 1000, city Town and country X give Main 1 - 1000 Town, X. A missing street leaves the
        // layout's text as the prefix.
        if (payload.address != null) {
            if (payload.address.street != null) {
                this.requireView().findViewById<TextView>(R.id.poiAddress).text =
                    payload.address.street
            }

            if (payload.address.postalCode != null) {
                this.requireView().findViewById<TextView>(R.id.poiAddress).text =
                    this.requireView()
                        .findViewById<TextView>(R.id.poiAddress).text.toString() + " - " + payload.address.postalCode
            }

            if (payload.address.city != null) {
                this.requireView().findViewById<TextView>(R.id.poiAddress).text =
                    this.requireView()
                        .findViewById<TextView>(R.id.poiAddress).text.toString() + " " + payload.address.city
            }

            if (payload.address.country != null) {
                this.requireView().findViewById<TextView>(R.id.poiAddress).text =
                    this.requireView()
                        .findViewById<TextView>(R.id.poiAddress).text.toString() + ", " + payload.address.country
            }
        }

        // With a website, the open row is shown and opens the site in a viewer app; otherwise the
        // row is removed from the layout.
        if (payload.website != null) {
            this.requireView().findViewById<LinearLayout>(R.id.viewOpen).visibility =
                View.VISIBLE
            this.requireView().findViewById<LinearLayout>(R.id.viewOpen).setOnClickListener {
                try {
                    val openURL = Intent(Intent.ACTION_VIEW)
                    openURL.data = Uri.parse(payload.website)
                    startActivity(openURL)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            this.requireView().findViewById<LinearLayout>(R.id.viewOpen).visibility = View.GONE
        }

        // Bridges are registered only when the sheet was not opened from navigation.
        if (!isOpenedFromNavigation) {
            // Page scripts reach this object as window.message and call postMessage with a JSON
            // string.
            this.requireView().findViewById<WebView>(R.id.poiDetailsWebview)
                .addJavascriptInterface(object {
                    @JavascriptInterface
                    fun postMessage(body: String) {
                        // Messages are dropped unless the current page started on the POI host, as
                        // recorded by PoiWebClient.
                        if (!isPoiHostPageLoaded) return
                        // The message must be JSON with string fields body.scope and body.value; a
                        // missing field makes getString throw.
                        val bodyJson = JSONObject(body)
                        val scope: String =
                            bodyJson.getJSONObject("body").getString("scope")
                        val value: String =
                            bodyJson.getJSONObject("body").getString("value")

                        // Each scope is checked separately, and a scope other than website, mail
                        // or phone does nothing.
                        if (scope == "website") {
                            try {
                                val websiteUri = Uri.parse(value)
                                val websiteScheme = websiteUri.scheme?.lowercase()
                                // Only http and https links open, compared after lowercasing:
                                // HTTPS passes, while mailto or a missing scheme returns early.
                                if (websiteScheme != "http" && websiteScheme != "https") return
                                val openURL = Intent(Intent.ACTION_VIEW)
                                openURL.data = websiteUri
                                startActivity(openURL)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        if (scope == "mail") {
                            try {
                                // The raw value becomes the mailto address and is handed to an app
                                // that handles SENDTO.
                                val emailUri = Uri.parse("mailto:$value")
                                val sendIntent =
                                    Intent(Intent.ACTION_SENDTO).apply { data = emailUri }
                                startActivity(sendIntent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        if (scope == "phone") {
                            try {
                                // ACTION_DIAL only fills in the dialer with the number; no call is
                                // placed.
                                val phoneCall = Uri.parse("tel:$value")
                                val dialIntent = Intent(Intent.ACTION_DIAL).apply {
                                    data = phoneCall
                                }
                                startActivity(dialIntent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }, "message")

            this.requireView().findViewById<WebView>(R.id.poiDetailsWebview)
                .addJavascriptInterface(PoiDetailsBridge(), "undefined")
        }
    }

    /**
     * Logs page console output and alert text under the JSON tag, then leaves handling to the
     * default client.
     */
    inner class ChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // A null console message is reported as not handled.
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
            Log.d("JSON", result.toString())

            if (message != null) {
                Log.d("JSON", message)
            }

            return super.onJsAlert(view, url, message, result)
        }
    }

    private inner class PoiWebClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Recomputed at every page start, so navigating away from the POI host turns the
            // message bridge off until a host page starts again.
            isPoiHostPageLoaded = isPoiHostUrl(url)
            super.onPageStarted(view, url, favicon)
            // A page event after the view is destroyed is skipped.
            this@PoiDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)
                ?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Hides the progress bar that onPageStarted showed.
            super.onPageFinished(view, url)
            this@PoiDetailsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)
                ?.visibility = View.GONE
        }
    }

    /**
     * Requires the https scheme and an exact host match, so http, a subdomain or a null url all
     * give false.
     */
    private fun isPoiHostUrl(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        return uri.scheme == "https" && uri.host == "platform.poi-host.example"
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Lets the map fragment slide its loading bar down when the sheet goes away.
        this.mapFragment?.slideDownLoadingBar()
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Id of the point of interest.
         * @param json Serialized details response.
         * @param isFromNavigation Whether the sheet is opened from the navigation.
         * @return A new instance of fragment PoiDetailsFragment.
         */
        @JvmStatic
        fun newInstance(param1: Int, json: String, isFromNavigation: Boolean) =
            PoiDetailsFragment().apply {
                // The arguments bundle is kept across fragment recreation and read back in
                // onCreate.
                arguments = Bundle().apply {
                    putInt(POI_ID, param1)
                    putString(DETAILS_OBJECT, json)
                    putBoolean(FROM_NAVIGATION, isFromNavigation)
                }
            }
    }

    /**
     * The sheet is not closed by outside touches, does not dim the screen, lets touches reach the
     * views below and does not animate the status bar.
     */
    override fun isSheetCancelableOnTouchOutside(): Boolean = false
    override fun getDim(): Float = 0f

    override fun isTouchableBelow(): Boolean = true

    override fun animateStatusBar(): Boolean = false

    /**
     * Stays expanded only when the payload flags contain hasPromo; a null anywhere along the chain
     * gives false.
     */
    override fun isSheetAlwaysExpanded(): Boolean {
        return this.poiDetailsResponse?.payload?.flags?.contains("hasPromo") ?: false
    }

    override fun getPeekHeight(): Int {
        // A peek height of 280, converted by getPx.
        return getPx(280)
    }

    /**
     * Lays the categories out horizontally; setHasFixedSize tells the list that its size does not
     * change with adapter content.
     */
    private fun initCategoriesAdapter() {
        this.requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        this.requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).setHasFixedSize(true)
        this.categoriesAdapter = CategoriesAdapter(
            requireContext(),
            this.categories
        )

        this.requireView().findViewById<RecyclerView>(R.id.statusRecyclerView).adapter =
            this.categoriesAdapter
    }

    fun showWarningDialog(
        title: String,
        description: String
    ) {
        // Shows a dialog with a single OK button; requireContext throws if the fragment is
        // detached.
        val mDialog = MaterialDialog(requireContext())
            .title(text = title)
            .message(text = description)
            .positiveButton(R.string.ok)
        mDialog.show()
    }
}
