/*
 * Drives the autocharge step that puts a charging station into listen mode and then waits for the
 * backend to report it ready. onCreate decodes the user and station from JSON intent extras, sends
 * one setStationInListenMode request, and starts a timer that calls checkStationInListenMode on
 * the UI thread every three seconds. Both calls POST to the same REST endpoint with App-Token and
 * Auth-Key headers and show a progress dialog while in flight. A check response with success true
 * moves on to AutochargeStepEndActivity. Server messages flagged show appear in a warning dialog,
 * and onDestroy dismisses the dialog and cancels the timer.
 */
package com.elvotra.route220.viewcontrollers.activities.user.autocharge

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.elvotra.route220.BuildConfig
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key

import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

class AutochargeStepFourActivity : AppCompatActivity() {

    /**
     * Parsed from the "station" extra. Its id becomes station_id in both requests, so when the
     * extra is missing or unparsable the requests carry station?.id as null.
     */
    var station: StationDetails? = null
    /**
     * Both network methods do nothing while this is null, so a missing or malformed "user" extra
     * means no requests and no navigation. The theme is chosen from getSelectedUser, not from this
     * field.
     */
    private var user: User? = null
    /**
     * Points at the most recently shown dialog, which is either the progress view or a warning.
     * dismissProgressDialog and onDestroy dismiss whatever it currently refers to.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * A single Timer per activity. Its background thread keeps running the polling task until
     * onDestroy cancels it.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomTheme()

        // Parse errors are printed and swallowed, leaving the field null.
        if (intent.getStringExtra("user") != null) {
            try {
                this.user = Gson().fromJson(intent.getStringExtra("user"), User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (intent.getStringExtra("station") != null) {
            try {
                this.station = Gson().fromJson(intent.getStringExtra("station"), StationDetails::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        setContentView(R.layout.activity_autocharge_step_4)
        initToolbar()
        // Poll the station every 3 seconds
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // The TimerTask runs on the timer's own thread, so the check is posted to the UI
                // thread because it creates dialogs. The first tick comes 3000 ms after
                // scheduling, so the set request from setStationInListenMode goes out before any
                // check.
                this@AutochargeStepFourActivity.runOnUiThread(Runnable {
                    checkStationInListenMode()
                })
            }
        }, 3000, 3000)
        bindUI()
        setStationInListenMode()
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.autocharge_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            finish()
        }
    }

    private fun bindUI() {

    }

    private fun recreateTheme() {

    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing AutochargeStepEndActivity instance forward
     * instead of stacking a new one. finish then removes this step, which leads to onDestroy
     * cancelling the timer.
     */
    private fun goToNextPage() {
        try {
            val intent = Intent(this@AutochargeStepFourActivity, AutochargeStepEndActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            finish()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun setCustomTheme() {
        val user = this.getSelectedUser()
        when (user?.customizationType) {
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

    /**
     * Inflates custom_dialog as the dialog body. Its cancel view only hides the dialog; the
     * request behind it keeps running. The new dialog replaces the field's reference before it is
     * shown.
     */
    private fun initProgressDialog() {
        val progressDialog = MaterialDialog(this@AutochargeStepFourActivity)
        var customView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        customView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            if (this.progressDialog != null && this.progressDialog != null) {
                this.progressDialog!!.dismiss()
            }
        }
        progressDialog.customView(view = customView)
        this.progressDialog = progressDialog
        progressDialog.show()
    }

    /**
     * Responses can arrive after the screen has closed, and showing a dialog on a finished or
     * destroyed activity would throw, hence the early return. The warning also takes over the
     * progressDialog reference.
     */
    private fun showWarningDialog(title: String, description: String) {
        if (isFinishing || isDestroyed) return
        val progressDialog =  MaterialDialog(this@AutochargeStepFourActivity).title(text =  title).message(text = description)
        progressDialog.positiveButton(R.string.ok)
        this.progressDialog = progressDialog
        progressDialog.show()
    }

    private fun dismissProgressDialog() {
        if (this.progressDialog != null && progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Cancelling the timer stops further ticks. Callbacks already in flight can still arrive
     * afterwards, which is why showWarningDialog checks isFinishing and isDestroyed.
     */
    override fun onDestroy() {
        if (this.progressDialog != null && progressDialog != null) {
            progressDialog!!.dismiss()
        }
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Runs once per timer tick and builds a fresh OkHttpClient each time, with 40-second read and
     * write timeouts. The logging interceptor records full bodies but masks the two auth headers.
     */
    private fun checkStationInListenMode() {
        val url = "https://api.charge-service.example/api/v3/rest"
        if (this.user != null) {
            // A new dialog is created only when none is showing, so the reference in
            // progressDialog always points at the visible one.
            if (progressDialog?.isShowing != true) initProgressDialog()
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("App-Token")
            logging.redactHeader("Auth-Key")
            // Example body:
            // {"language":"US","apiMethod":"checkStationInListenMode","payload":{"station_id":…}}.
            // "language" actually carries the default locale's country code, e.g. "US" for en_US.
            val jsonObject = json {
                "language" to java.util.Locale.getDefault().country
                "apiMethod" to "checkStationInListenMode"
                "payload" to json {
                    "station_id" to this@AutochargeStepFourActivity.station?.id
                }
            }
            val builder = OkHttpClient.Builder().addInterceptor(logging).readTimeout(40000, TimeUnit.MILLISECONDS).writeTimeout(40000, TimeUnit.MILLISECONDS).build()
            val request = Request.Builder()
                    .method("POST", jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .addHeader("App-Token", key)
                    .addHeader("Auth-Key", this.user!!.userAuthEncoded ?: "")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .build()

            val call = builder.newCall(request)

            call.enqueue(object : Callback {
                // OkHttp invokes callbacks on its worker thread, so any dialog work is routed
                // through runOnUiThread.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    // In DEBUG_MODE builds, even a failed check advances to the end screen.
                    if (BuildConfig.DEBUG_MODE) {
                        runOnUiThread({
                            goToNextPage()
                        })
                    }
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: okhttp3.Response) {
                    runOnUiThread {
                        dismissProgressDialog()
                        // In DEBUG_MODE builds, any response advances, whatever its content or
                        // status code.
                        if (BuildConfig.DEBUG_MODE) {
                            runOnUiThread({
                                goToNextPage()
                            })
                        }
                    }
                    // The body can be read only once, so it is kept as a string and parsed twice:
                    // first as MessageResponse, then as SuccessResponse.
                    var body = response.body?.string()
                    if (body != null) {
                        try {
                            // A parse error, or a missing message that causes a null dereference,
                            // is caught and printed. The status check below still runs.
                            val messageResponse = Gson().fromJson<MessageResponse>(body, MessageResponse::class.java)
                            val message = messageResponse.message
                            if (message.show == true) {
                                runOnUiThread {
                                    showWarningDialog(message.title, message.description)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Only HTTP 200 is examined for the success flag; other codes can at most
                        // produce the message dialog.
                        if (response.code == 200) {
                            try {
                                var successResponse = Gson().fromJson<SuccessResponse>(body, SuccessResponse::class.java)
                                if (successResponse.success == true) {
                                    // success == true is the signal that the station is ready. A
                                    // false or absent flag keeps polling on the next tick.
                                    goToNextPage()
                                } else {
                                    val message = successResponse.message
                                    if (message?.show == true) {
                                        runOnUiThread {
                                            showWarningDialog(message.title, message.description)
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
     * A one-shot request from onCreate asking the server to put the station into listen mode, with
     * plate_number fixed to "AUTOCHARGE". Unlike the check, it never navigates. Success only
     * closes the progress dialog, while a failure shows the server message if it is flagged.
     */
    private fun setStationInListenMode() {
        val url = "https://api.charge-service.example/api/v3/rest"
        if (this.user != null) {
            // Opens a progress dialog unconditionally, since this runs once before any timer tick
            // has created one.
            initProgressDialog()
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("App-Token")
            logging.redactHeader("Auth-Key")
            val jsonObject = json {
                "language" to java.util.Locale.getDefault().country
                "apiMethod" to "setStationInListenMode"
                "payload" to json {
                    "station_id" to this@AutochargeStepFourActivity.station?.id
                    "plate_number" to "AUTOCHARGE"
                }
            }
            val builder = OkHttpClient.Builder().addInterceptor(logging).readTimeout(40000, TimeUnit.MILLISECONDS).writeTimeout(40000, TimeUnit.MILLISECONDS).build()
            val request = Request.Builder()
                    .method("POST", jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .addHeader("App-Token", key)
                    .addHeader("Auth-Key", this.user!!.userAuthEncoded ?: "")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .build()

            val call = builder.newCall(request)

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: okhttp3.Response) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    var body = response.body?.string()
                    if (body != null) {
                        try {
                            val messageResponse = Gson().fromJson<MessageResponse>(body, MessageResponse::class.java)
                            val message = messageResponse.message
                            if (message.show == true) {
                                runOnUiThread {
                                    showWarningDialog(message.title, message.description)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if (response.code == 200) {
                            try {
                                var successResponse = Gson().fromJson<SuccessResponse>(body, SuccessResponse::class.java)
                                // The SuccessResponse is consulted only to surface its message
                                // when success is not true. A true result needs no action here
                                // because the polling check handles advancing.
                                if (successResponse.success != true) {
                                    val message = successResponse.message
                                    if (message?.show == true) {
                                        runOnUiThread {
                                            showWarningDialog(message.title, message.description)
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

}
