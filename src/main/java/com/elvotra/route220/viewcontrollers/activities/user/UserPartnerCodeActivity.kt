/*
 * Lets the user submit a partner code for the user passed in as a JSON extra, typed by hand or
 * filled in from a broadcast. onCreate parses the user, sets up the toolbar, registers a receiver
 * for "code" broadcasts and wires the scan and activate buttons. Pressing activate sends an
 * addPartnerCode request asynchronously with OkHttp. The callback dismisses the progress dialog on
 * the UI thread and shows a warning dialog when the server's message asks for one. The
 * progressDialog field holds whichever dialog was shown last, and onDestroy dismisses it and
 * unregisters the receiver.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.elvotra.route220.viewcontrollers.activities.BarcodeScannerActivity
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class UserPartnerCodeActivity : AppCompatActivity() {
    /**
     * Parsed from the "user" extra; it stays null if the extra is absent or fails to parse, and
     * sendCouponCode then does nothing.
     */
    var user: User? = null
    private var progressDialog: MaterialDialog? = null
    /**
     * Assigned in initBroadcastReceiver during onCreate and unregistered in onDestroy.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so string resources resolve through the Lokalise SDK; the !!
        // makes a null base context throw here.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is applied before setContentView so the inflated layout picks up the
        // overridden theme attributes.
        setCustomTheme()
        setContentView(R.layout.activity_partner_code)

        val userString = intent.getStringExtra("user")
        if (userString != null) {
            try {
                // A parse failure is only logged, leaving user null.
                user = Gson().fromJson(userString, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initToolbar()
        // The receiver is registered before the scan button is wired, so it is already listening
        // when a "code" broadcast arrives.
        initBroadcastReceiver()
        launchBarcodeScanner()

        findViewById<MaterialButton>(R.id.activateBtn).setOnClickListener {
            sendCouponCode()
        }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.partner_code_tit)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun launchBarcodeScanner() {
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

    private fun initBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Null intents and null actions are ignored; only the "code" action is handled,
                // and a missing coupon extra leaves the field unchanged.
                if (intent == null) {
                    return
                }
                if (intent.action == null) {
                    return
                }

                if (intent.action == "code") {
                    val coupon = intent.getStringExtra("coupon")
                    coupon?.let {
                        findViewById<EditText>(R.id.couponCode).setText(coupon)
                    }
                }
            }
        }

        val filter = IntentFilter("code")
        // The overload that takes flags exists from API 26; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }

    }

    private fun sendCouponCode() {
        // Returns before any dialog is shown when no user was parsed.
        val currentUser = user ?: return
        initProgressDialog()
        val couponCode = findViewById<EditText>(R.id.couponCode).text.toString()
        val jso = JSONObject()
        try {
            jso.put("code", couponCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The resulting envelope looks like
        // {"language":"en","apiMethod":"addPartnerCode","payload":{"code":"ABC123"}}.
        val parameters = JSONObject()
        try {
            parameters.put("language", Locale.getDefault().language)
            parameters.put("apiMethod", "addPartnerCode")
            parameters.put("payload", jso)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val type: MediaType = "application/json; charset=utf-8".toMediaType()
        val body = parameters.toString().toRequestBody(type)
        // A user without an encoded auth value sends an empty Auth-Key header.
        val authKey = currentUser.userAuthEncoded ?: ""
        val client = OkHttpClient
            .Builder()
            .build()
        val request = Request.Builder()
            .addHeader("App-Token", key)
            .addHeader("Auth-Key", authKey)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .method("POST", body)
            .url("https://platform.example/api/v3/rest")
            .build()

        val call = client.newCall(request)
        // enqueue runs these callbacks on an OkHttp background thread, hence runOnUiThread around
        // every dialog call.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissProgressDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    dismissProgressDialog()
                }
                try {
                    // A null body makes !! throw, and the outer catch logs it, so no dialog is
                    // shown.
                    val jsonString = response.body!!.string()
                    try {
                        val raw = JSONObject(jsonString)
                        // The reply must hold a "message" object with show, title and description;
                        // a missing key throws JSONException and nothing is shown.
                        val message = raw.getJSONObject("message")
                        val shouldShow: Boolean = message.getBoolean("show")
                        val title: String = message.getString("title")
                        val description: String = message.getString("description") ?: ""

                        // For example {"message":{"show":true,"title":"Done","description":"Code
                        // added"}} opens a dialog titled Done, while "show":false shows nothing.
                        if (shouldShow) {
                            runOnUiThread {
                                showWarningDialog(title, description)
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        try {
            // unregisterReceiver throws if the receiver is not registered; catching it lets
            // super.onDestroy still run.
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private fun initProgressDialog() {
        val mDialog = MaterialDialog(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        // Cancel only dismisses the dialog; the request keeps running and its callback still calls
        // dismissProgressDialog.
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        mDialog.customView(view = dialogView)
        progressDialog = mDialog
        progressDialog?.show()
    }

    private fun showWarningDialog(warningTitle: String, warningDescription: String) {
        // The response can arrive after the activity has started finishing, and the dialog is then
        // skipped.
        if (isFinishing || isDestroyed) return
        val mDialog = MaterialDialog(this)
            .title(text = warningTitle)
            .message(text = warningDescription)
        mDialog.positiveButton(R.string.ok)
        // Storing the warning in progressDialog lets onDestroy dismiss it, and it replaces the
        // reference to the already dismissed progress dialog.
        progressDialog = mDialog
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    private fun setCustomTheme() {
        // Only the three listed customization values change the theme; any other value, a null
        // value or no selected user keeps the current theme.
        val selectedUser = getSelectedUser(this)
        if (selectedUser != null) {
            val customizationType = selectedUser.customizationType
            if (customizationType != null) {
                when (customizationType) {
                    CustomizationType.MOBILIZE.value -> {
                        theme.applyStyle(R.style.MobilizeAppTheme, true)
                    }
                    CustomizationType.LEASEPLAN.value -> {
                        theme.applyStyle(R.style.LeaseplanAppTheme, true)
                    }
                    CustomizationType.PARKINGPLUS.value -> {
                        theme.applyStyle(R.style.ParkingAppTheme, true)
                    }
                }
            }
        }
    }

    private fun recreateTheme() {
    }
}
