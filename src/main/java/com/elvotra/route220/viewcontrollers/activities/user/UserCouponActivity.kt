/*
 * Lets a user type or scan a coupon code, send it to the REST endpoint and see the coupons on
 * their account. onCreate applies a per-user theme before inflating the layout. It then parses the
 * "user" extra, whose encoded auth becomes the Auth-Key header, registers a receiver that fills
 * the code field from "code" broadcasts, and requests the coupon list. The activate button posts
 * an addCoupon call while a progress dialog is shown. Any response closes that dialog, refetches
 * the list through getCoupons and may show a server message. Both requests run on OkHttp
 * background threads and switch back with runOnUiThread before touching views.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.adapters.CouponsAdapter
import com.elvotra.route220.models.responses.coupons.Coupon
import com.elvotra.route220.models.responses.coupons.CouponsResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.elvotra.route220.viewcontrollers.activities.BarcodeScannerActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class UserCouponActivity : AppCompatActivity() {

    /**
     * Holds the dialog shown last, whether progress or warning, so dismissProgressDialog closes
     * whichever one is current.
     */
    private var progressDialog: MaterialDialog? = null
    private lateinit var couponsAdapter: CouponsAdapter
    /**
     * Stays null when the "user" extra is missing or fails to parse; requests then send an empty
     * Auth-Key header.
     */
    var user: User? = null
    private lateinit var broadcastReceiver: BroadcastReceiver

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView so the applied style is already part of the theme when
        // the layout inflates.
        setCustomTheme()
        setContentView(R.layout.activity_coupon)

        intent.getStringExtra("user")?.let {
            // A malformed JSON string is caught here and only logged, leaving user null.
            try {
                val gson = Gson()
                user = gson.fromJson(it, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //initing Broadcast Receiver
        initBroadcastReceiver()

        initToolbar()
        // Only attaches the click listener; the scanner opens when the user taps the QR button.
        launchBarcodeScanner()

        findViewById<MaterialButton>(R.id.activateBtn).setOnClickListener {
            sendCouponCode()
        }

        getCoupons()
    }


    /**
     * Example body for code "ABC" under an English locale:
     * {"language":"en","apiMethod":"addCoupon","payload":{"code":"ABC"}}. The progress dialog
     * opens first and is closed by either callback.
     */
    private fun sendCouponCode() {
        initProgressDialog()
        val code = findViewById<EditText>(R.id.couponCode).text.toString()




        val couponCodeJson = JSONObject()
        try {
            couponCodeJson.put("code", code)
        } catch (e : JSONException) {
            e.printStackTrace()
        }

        val dataJson = JSONObject()
        try {
            dataJson.put("language", Locale.getDefault().language)
            dataJson.put("apiMethod","addCoupon")
            dataJson.put("payload", couponCodeJson)
        } catch (e : JSONException) {
            e.printStackTrace()
        }

        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        val body: RequestBody = dataJson.toString().toRequestBody(JSON)
        val auth: String = user?.userAuthEncoded ?: ""
        // A new client is built for every call, with no shared connection pool between requests.
        val client: OkHttpClient = OkHttpClient.Builder().build()

        val request: Request = Request.Builder()
            .addHeader("App-Token", key)
            .addHeader("Auth-Key", auth)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .method("POST", body)
            .url("https://platform.charging-service.example/api/v3/rest")
            .build()

                client.newCall(request).enqueue(object : Callback{
                    // On a network failure the dialog just closes, and the user sees no message.
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Posted before the body is read, so the dialog closes and the list
                        // refreshes whether or not the body parses.
                        runOnUiThread {
                            dismissProgressDialog()
                            getCoupons()
                        }

                        try {
                            // Reads the body once on the callback thread. A null body throws at !!
                            // and is caught by the outer catch.
                            val jsonDataString = response.body!!.string()
                            try {

                                // Expects {"message":{"show":true,"title":"T","description":"D"}},
                                // which leads to a dialog titled T with text D. A missing key
                                // throws JSONException, which is caught, so no dialog appears.
                                val messageJsonObject = JSONObject(jsonDataString).getJSONObject("message")
                                val show = messageJsonObject.getBoolean("show")
                                val title = messageJsonObject.getString("title")
                                val desc = messageJsonObject.getString("description") ?: ""

                                // When show is false the response is handled silently apart from
                                // the refresh already posted.
                                if (show) {
                                    runOnUiThread {
                                        showWarningDialog(title, desc)
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }

                })

    }

    private fun initToolbar()
    {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.coupon)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun launchBarcodeScanner() {

        // The scanner is started without asking for a result; this screen receives codes only
        // through the broadcast handled in initBroadcastReceiver.
        findViewById<ImageButton>(R.id.qrCode).setOnClickListener {
            try {
                val intent = Intent(this, BarcodeScannerActivity::class.java)
                intent.putExtra("toolbar", "Scanner")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        try
        {
            // Unregistering throws if the receiver was never initialized or registered. The catch
            // ensures super.onDestroy still runs.
            unregisterReceiver(broadcastReceiver)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    private fun initBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            // Ignores a null intent, a null action or any action other than "code". A missing
            // "coupon" extra leaves the field unchanged.
            override fun onReceive(context: Context?, intent: Intent?) {
                //If any data
                if (intent == null) return

                //If any action
                if (intent.action == null) return

                if(intent.action == "code") {
                    // fetch data
                    // Extract data included in the Intent
                    val newvalue: String? = intent.getStringExtra("coupon")
                    if(newvalue != null)
                    {
                        // Receivers registered without a handler run onReceive on the main thread,
                        // so the view can be updated directly.
                        findViewById<EditText>(R.id.couponCode).setText(newvalue)
                    }
                }
            }
        }

         // On O and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the
         // app. Older versions register with no flag.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             registerReceiver(broadcastReceiver, IntentFilter("code"), RECEIVER_NOT_EXPORTED)
         } else {
             registerReceiver(broadcastReceiver, IntentFilter("code"))
         }

    }

    /**
     * Sends showCoupons with an empty payload object. Failures are ignored, so the list keeps
     * whatever it last showed.
     */
    fun getCoupons() {
        val dataJson = JSONObject()
        try {
            dataJson.put("language", Locale.getDefault().language)
            dataJson.put("apiMethod","showCoupons")
            dataJson.put("payload", JSONObject())
        } catch (e : JSONException) {
            e.printStackTrace()
        }

        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        val body: RequestBody = dataJson.toString().toRequestBody(JSON)
        val auth: String = user?.userAuthEncoded ?: ""
        val client: OkHttpClient = OkHttpClient.Builder().build()

        val request: Request = Request.Builder()
            .addHeader("App-Token", key)
            .addHeader("Auth-Key", auth)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .method("POST", body)
            .url("https://platform.charging-service.example/api/v3/rest")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val jsonDataString = response.body!!.string()
                    try {

                        // Gson returns null for an empty body, which the null check below skips.
                        // Malformed JSON throws JsonParseException and is only logged.
                        val couponsResponse: CouponsResponse? = Gson().fromJson(jsonDataString, CouponsResponse::class.java)

                        // Binding is posted to the UI thread because this callback runs on an
                        // OkHttp worker thread.
                        runOnUiThread {
                            if (couponsResponse != null) {
                                bindCouponsResponse(couponsResponse)
                            }
                        }

                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * A non-empty list shows the RecyclerView and hides the placeholder text; an empty list does
     * the reverse.
     */
    fun bindCouponsResponse(couponsResponse: CouponsResponse) {

        if (couponsResponse.payloadCouponsResponseResponse.coupons.isNotEmpty()) {
            findViewById<TextView>(R.id.noCouponsTxt).visibility = View.GONE
            findViewById<RecyclerView>(R.id.couponsRecyclerView).visibility = View.VISIBLE
            initCouponAdapter(couponsResponse.payloadCouponsResponseResponse.coupons)
        } else {
            findViewById<TextView>(R.id.noCouponsTxt).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.couponsRecyclerView).visibility = View.GONE
        }
    }

    /**
     * Each call builds a new adapter that replaces the previous one, so every refresh rebinds the
     * whole list.
     */
    private fun initCouponAdapter(coupons: List<Coupon>) {
        findViewById<RecyclerView>(R.id.couponsRecyclerView).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.couponsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.couponsRecyclerView).setHasFixedSize(true)
        couponsAdapter = CouponsAdapter(this, coupons)
        findViewById<RecyclerView>(R.id.couponsRecyclerView).adapter = couponsAdapter
    }


    /**
     * Creates a new dialog on every call and overwrites the field. The cancel text dismisses
     * whatever dialog the field holds at the moment it is tapped.
     */
    private fun initProgressDialog() {
        val dialogBuilder = MaterialDialog(this)
        val view: View = LayoutInflater.from(this@UserCouponActivity).inflate(R.layout.custom_dialog, null)
        val cancelTxt = view.findViewById<TextView>(R.id.cancel)
        cancelTxt.setOnClickListener {
            progressDialog?.dismiss()
        }
        dialogBuilder.customView(view = view)
        progressDialog = dialogBuilder
        dialogBuilder.show()
    }

    private fun showWarningDialog(title: String, description: String) {
        // The network callback can arrive after the user has left; showing a dialog on a finishing
        // or destroyed activity is skipped.
        if (isFinishing || isDestroyed) return

        val dialogBuilder = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        dialogBuilder.positiveButton(R.string.ok)
        // Stored in the same field as the progress dialog, so a later dismissProgressDialog closes
        // this warning.
        progressDialog = dialogBuilder
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Applies one of three overlay styles according to the selected user's customization type. Any
     * other type, or no selected user, leaves the theme unchanged.
     */
    private fun setCustomTheme() {
        val user = getSelectedUser(this@UserCouponActivity)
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
