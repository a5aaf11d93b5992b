/*
 * Shows the details of one charging session passed to it as JSON, and lets the user add an
 * odometer reading that is posted to a REST endpoint. onCreate applies a theme from the selected
 * user's customization type, decodes the "user" and "session" intent extras with Gson, then sets
 * up the toolbar and fills the views in bindUI. Tapping the odometer row opens a dialog, and a
 * whole-number entry goes to addOdometer, which shows a progress dialog, builds a JSON envelope
 * with the user's auth header and enqueues an OkHttp call. Its callback runs off the main thread,
 * so each view change it makes goes through runOnUiThread. On success the same in-memory Session
 * gets the new value and bindUI runs again.
 */
package com.elvotra.route220.viewcontrollers.activities.user.sessions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.sessions.Session
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.addCurrencySymbol
import com.elvotra.route220.util.currency
import com.elvotra.route220.util.getKey
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.parseRFCDate
import java.io.IOException
import java.util.Locale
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

class UserSessionDetailsActivity : AppCompatActivity() {

    private val TAG = "UserSubscriptionDetailsActivity"

    /**
     * Wraps the base context with the Lokalise wrapper before anything else uses it; newBase!!
     * throws if the system passes null.
     */
    protected override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    /**
     * Holds whichever MaterialDialog was shown last, by either initProgressDialog or
     * showWarningDialog, so each dismiss call closes only that one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null when the extra is missing or fails to parse; addOdometer then does nothing.
     */
    private var user: User? = null
    /**
     * Stays null when the extra is missing or fails to parse; bindUI then leaves every view as the
     * layout defines it.
     */
    private var item: Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme style is applied before setContentView so the layout inflates with it.
        setCustomTheme()
        setContentView(R.layout.activity_user_session_details)
        val userString = intent.getStringExtra("user")
        if (userString != null) {
            try {
                // A parse failure is only printed, and user keeps its previous value.
                user = Gson().fromJson<User>(userString, User::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        val itemString = intent.getStringExtra("session")
        if (itemString != null) {
            try {
                item = Gson().fromJson<Session>(itemString, Session::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        this.initToolbar()
        this.bindUI()
    }

    private fun bindUI() {
        // Each field is optional: some nulls write a placeholder such as "0m" or "--", while
        // others leave the layout's own text.
        item?.let { item ->
            item.stationName?.let { name ->
                findViewById<TextView>(R.id.stationNameTextView).text = name
            }
            item.country?.let { name ->
                findViewById<TextView>(R.id.countryTextView).text = name
            }
            item.chargingOperator?.let { name ->
                findViewById<TextView>(R.id.operatorTextView).text = name
            }
            // The value is split into whole hours and whole minutes, dropping the remaining
            // seconds; for 5000 it gives 5000/3600 = 1.38, so 1h, and 5000%3600 = 1400, /60 =
            // 23.3, so 23m, showing "1h 23m". Null shows "0m".
            item.time?.let { time ->
                val totalTime = time.toDouble()
                findViewById<TextView>(R.id.timeTextView).text = "${(totalTime / 3600).toInt()}h ${((totalTime % 3600) / 60).toInt()}m"
            } ?: run {
                findViewById<TextView>(R.id.timeTextView).text = "0m"
            }
            // Same hours and minutes split as the session time, for the charging time.
            item.chargeTime?.let { time ->
                val totalTime = time.toDouble()
                findViewById<TextView>(R.id.chargeTimeTextView).text = "${(totalTime / 3600).toInt()}h ${((totalTime % 3600) / 60).toInt()}m"
            } ?: run {
                findViewById<TextView>(R.id.chargeTimeTextView).text = "0m"
            }
            // Same hours and minutes split, for the parking time.
            item.totalParkingTime?.let { time ->
                val totalTime = time.toDouble()
                findViewById<TextView>(R.id.parkingTimeTextView).text = "${(totalTime / 3600).toInt()}h ${((totalTime % 3600) / 60).toInt()}m"
            } ?: run {
                findViewById<TextView>(R.id.parkingTimeTextView).text = "0m"
            }
            // Same hours and minutes split, for the penalty time.
            item.penalityTime?.let { time ->
                val totalTime = time.toDouble()
                findViewById<TextView>(R.id.penalityTimeTextView).text = "${(totalTime / 3600).toInt()}h ${((totalTime % 3600) / 60).toInt()}m"
            } ?: run {
                findViewById<TextView>(R.id.penalityTimeTextView).text = "0m"
            }
            // "--" is shown when the start is null or parseRFCDate returns null, because the elvis
            // branch catches a null from either step of the chain.
            item.sessionStart?.let {
                parseRFCDate(it)
            }?.let { name ->
                findViewById<TextView>(R.id.startTextView).text = name
            } ?: run {
                findViewById<TextView>(R.id.startTextView).text = "--"
            }
            item.sessionEnd?.let {
                parseRFCDate(it)
            }?.let { name ->
                findViewById<TextView>(R.id.endTextView).text = name
            } ?: run {
                findViewById<TextView>(R.id.endTextView).text = "--"
            }
            item.penalityTimeStart?.let {
                parseRFCDate(it)
            }?.let { name ->
                findViewById<TextView>(R.id.penalityStartTextView).text = name
            } ?: run {
                findViewById<TextView>(R.id.penalityStartTextView).text = "--"
            }
            // Two decimals through the Double.format extension, so 12.345 shows as "12.35 kWh".
            // The default locale sets the decimal separator.
            item.energy?.let { kwh ->
                findViewById<TextView>(R.id.energyTextView).text = "${kwh.format(2)} kWh"
            } ?: run {
                findViewById<TextView>(R.id.energyTextView).text = "-- kWh"
            }
            // The cost string is shown as given, without the currency() step or a currency symbol.
            item.cost?.let { cost ->
                findViewById<TextView>(R.id.totalCostTextView).text = cost
            }
            // Each cost line passes through currency() and then gets the session's currency
            // symbol; a null value leaves the layout's text.
            item.energyCost?.let {
                currency(it)
            }?.let { cost ->
                findViewById<TextView>(R.id.energyCostTextView).text = cost.addCurrencySymbol(item.getCurrencyCode())
            }
            item.timeCost?.let {
                currency(it)
            }?.let { cost ->
                findViewById<TextView>(R.id.timeCostTextView).text = cost.addCurrencySymbol(item.getCurrencyCode())
            }
            // The parking cost is shown in the penalty cost view.
            item.parkingCost?.let {
                currency(it)
            }?.let { cost ->
                findViewById<TextView>(R.id.penalityCostTextView).text = cost.addCurrencySymbol(item.getCurrencyCode())
            }
            // feePayMethod is shown as the session cost, formatted like the other amounts.
            item.feePayMethod?.let {
                currency(it)
            }?.let { cost ->
                findViewById<TextView>(R.id.sessionCostTextView).text = cost.addCurrencySymbol(item.getCurrencyCode())
            }
            item.payMethod?.let { payMethod ->
                findViewById<TextView>(R.id.payMethodTextView).text = payMethod
            }
            item.co2?.let { co2 ->
                findViewById<TextView>(R.id.co2TextView).text = co2
            }
            // format(0) rounds to a whole number, so 12345.6 shows "12346 km". A null odometer
            // shows the prompt string asking for a value.
            item.odometer?.let { odometer ->
                findViewById<TextView>(R.id.odometerTextView).text = "${item.odometer?.format(0) ?: 0} km"
            } ?: run {
                findViewById<TextView>(R.id.odometerTextView).text = getString(R.string.add_odometer_value)
            }

            // bindUI runs again after each successful update, and setting the listener again
            // replaces the old one. The same Session object is passed, so the update changes what
            // is shown.
            findViewById<LinearLayout>(R.id.odometerRow).setOnClickListener {
                initDialogOdometer(item)
            }
        }
    }

    private fun initToolbar() {
        // The title comes from the profile_details string, and the navigation arrow acts as the
        // back button.
        findViewById<Toolbar>(R.id.tabsToolbar).setTitle(getResources().getString(R.string.profile_details))
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * The cancel button only closes the dialog. The enqueued request keeps running and its
     * callback still fires.
     */
    private fun initProgressDialog() {
        val dialogBuilder: MaterialDialog = MaterialDialog(this)
        val dialogView: View =
            LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        val btnCancel: TextView = dialogView.findViewById<TextView>(R.id.cancel)
        btnCancel.setOnClickListener { progressDialog?.dismiss() }
        dialogBuilder.customView(view = dialogView)
        progressDialog = dialogBuilder
        dialogBuilder.show()
    }

    /**
     * Shows the server's title and description with an OK button. It replaces progressDialog, so a
     * later dismiss targets this dialog.
     */
    private fun showWarningDialog(title: String, description: String) {
        val dialogBuilder: MaterialDialog =
            MaterialDialog(this).title(text = title).message(text = description)
        dialogBuilder.positiveButton(R.string.ok)
        progressDialog = dialogBuilder
        dialogBuilder.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Closes any dialog still showing before the activity is torn down.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun initDialogOdometer(session: Session) {
        // dialog is null until create() runs below. The click listeners read it only when clicked,
        // by which time it is set.
        var dialog: AlertDialog? = null
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val dialogView: View = inflateDialogView()
        val addButton: TextView = dialogView.findViewById(R.id.addOdometerButton)
        val cancel: TextView = dialogView.findViewById(R.id.cancelOdometer)
        val odometerValue: EditText = dialogView.findViewById(R.id.odometerTextValue)
        addButton.setOnClickListener {
            // Empty or non-numeric input, or a value beyond Int range, sends nothing.
            odometerValue.text.toString().toIntOrNull()?.let { addOdometer(session, it) }
            // The dialog closes whether or not a value was sent.
            dialog?.dismiss()
        }
        cancel.setOnClickListener {
            dialog?.dismiss()
        }
        builder.setView(dialogView)
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Inflated with no parent, since the AlertDialog supplies the container when the view is set.
     */
    private fun inflateDialogView(): View =
        LayoutInflater.from(this).inflate(R.layout.dialog_odometer, null)

    private fun addOdometer(session: Session, odometer: Int) {
        // Without a user nothing happens: no progress dialog and no request.
        user?.let { unwrappedUser ->
            initProgressDialog()
            val payload = JSONObject()
            // A JSONException here is only printed, and the request still goes out with whatever
            // keys were added.
            try {
                payload.put("sessionId", session.sessionId)
                payload.put("value", odometer)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The envelope carries the default locale's language code, the API method name and the
            // payload object.
            val json = JSONObject()
            try {
                json.put("language", Locale.getDefault().language)
                json.put("apiMethod", "setSessionOdometer")
                json.put("payload", payload)
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
            val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = json.toString().toRequestBody(JSON)
            // A new client is built for each call.
            val client = OkHttpClient.Builder().build()
            val request = Request.Builder()
                .addHeader("App-Token", getKey())
                .addHeader("Auth-Key", unwrappedUser.userAuthEncoded ?: "")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .method("POST", body)
                .url("https://platform.service.example/api/v3/rest")
                .build()

            // enqueue returns at once, and both callbacks run on OkHttp's background thread.
            client.newCall(request).enqueue(object : Callback {
                // A network failure only closes the progress dialog; the user sees no message.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread { dismissProgressDialog() }
                }

                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread { dismissProgressDialog() }
                    try {
                        // body!! throws if the body is null, and the outer catch only prints it.
                        val res = response.body!!.string()
                        try {
                            val result = JSONObject(res)
                            // A missing or non-boolean "success" throws a JSONException, which is
                            // printed with no change to the UI.
                            val success = result.getBoolean("success")
                            if (success) {
                                // The in-memory Session changes, then the views are rebound on the
                                // UI thread to show the new value.
                                session.odometer = odometer.toDouble()
                                runOnUiThread { bindUI() }
                            } else {
                                // On failure the server sends a "message" object. Its "show" flag
                                // decides whether the warning dialog appears, and when it is false
                                // nothing is shown.
                                val error = result.getJSONObject("message")
                                val show = error.getBoolean("show")
                                val title = error.getString("title")
                                val description = error.getString("description")
                                if (show) {
                                    runOnUiThread { showWarningDialog(title, description) }
                                }
                            }
                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })
        }
    }

    private fun setCustomTheme() {
        // With no selected user, no customization type, or a type matching none of the three
        // values, no style is applied and the activity keeps its default theme. applyStyle with
        // true replaces attributes that are already set.
        getSelectedUser(this)?.let { unwrappedUser ->
            unwrappedUser.customizationType?.let { customizationType ->
                when {
                    customizationType == CustomizationType.MOBILIZE.value -> {
                        theme.applyStyle(R.style.MobilizeAppTheme, true)
                    }
                    customizationType == CustomizationType.LEASEPLAN.value -> {
                        theme.applyStyle(R.style.LeaseplanAppTheme, true)
                    }
                    customizationType == CustomizationType.PARKINGPLUS.value -> {
                        theme.applyStyle(R.style.ParkingAppTheme, true)
                    }
                }
            }
        }
    }

    private fun recreateTheme() {
    }

    // Formats the number with the given count of decimal places
    fun Double.format(digits: Int) = String.format("%.${digits}f", this)
}
