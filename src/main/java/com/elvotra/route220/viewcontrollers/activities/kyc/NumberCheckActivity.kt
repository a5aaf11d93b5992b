/*
 * Checks a PIN the user types against the server and then moves on in one of three ways, depending
 * on flags passed in the intent. Registration data arrives as JSON in the "registerData" extra and
 * is parsed with Gson. It is used to build the pinCodeCheck request, and it is serialized again
 * when the activity hands off to another screen. Both the continue button and the pin view start
 * the same network call. That call's OkHttp callbacks run off the main thread, so every dialog and
 * navigation step is posted back with runOnUiThread. A single progressDialog field is shared by
 * the loading dialog and the warning dialogs.
 */
package com.elvotra.route220.viewcontrollers.activities.kyc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.goodiebag.pinview.Pinview
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.key
import com.elvotra.route220.viewcontrollers.activities.loginregister.AgreementsActivity

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_kyc_number_check.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONException
import org.json.JSONObject

class NumberCheckActivity : AppCompatActivity() {

    /**
     * Holds whichever dialog was created last, either the loading dialog or a warning.
     * dismissProgressDialog and onDestroy close only the one this field currently points to.
     */
    private var progressDialog: MaterialDialog? = null
    private val TAG = "NumberCheckActivity"
    /**
     * Read from the "closeable" extra and true when the extra is missing. It decides whether the
     * toolbar gets a close icon.
     */
    private var closeable: Boolean = true
    /**
     * When set, the back button gets the dismiss label, back and close simply finish, and a
     * successful check updates the user's profile instead of continuing registration.
     */
    private var fromOnBoarding: Boolean = false

    /**
     * Stays null if the extra is missing or fails to parse. In that case the request sends null
     * phone fields and the back and registration paths do nothing.
     */
    var registerData: RegisterData? = null
    /**
     * When set, and fromOnBoarding is false, a successful check broadcasts the data back instead
     * of opening the agreements screen.
     */
    private var update = false

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context with LokaliseContextWrapper routes this activity's resource
        // lookups through Lokalise. The !! throws if the framework passes null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_number_check)

        val registerInfo = intent.getStringExtra("registerData")
        if (registerInfo != null) {
            try {
                registerData = Gson().fromJson(registerInfo, RegisterData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        closeable = intent.getBooleanExtra("closeable", true)
        fromOnBoarding = intent.getBooleanExtra("fromOnBoarding", false)
        update = intent.getBooleanExtra("update",false)

        initToolbar()
        // The button and the pin view both call pinCodeCheck, so each tap and each completed entry
        // sends its own request.
        continue_btn.setOnClickListener {
            pinCodeCheck()
        }

        back_btn.setOnClickListener {
            if (fromOnBoarding) {
                finish()
                return@setOnClickListener
            }
            // Serializes the current data and brings NumberActivity to the front with it, so the
            // previous screen gets any changes back. Nothing happens when registerData is null.
            registerData?.apply {
                try {
                    val registerInfo = Gson().toJson(this, RegisterData::class.java)
                    val intent =
                        Intent(this@NumberCheckActivity.baseContext, NumberActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("registerData", registerInfo)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        if (fromOnBoarding)
            back_btn.text = getString(R.string.onboarding_kyc_dismiss_button)

        pinView.setPinBackgroundRes(R.drawable.bkg_pin_view)
        // Pinview calls this on data entry, so the check can run without pressing continue.
        pinView.setPinViewEventListener(object : Pinview.PinViewEventListener {
            override fun onDataEntered(pinview: Pinview?, fromUser: Boolean) {
                pinCodeCheck()
            }
        })
    }

    private fun initToolbar() {
        // Without a "toolbar" extra the title stays as the layout set it.
        if (getToolbarTitle() != null) {
            tabsToolbar.title = getToolbarTitle()
        }

        if (closeable) {
            tabsToolbar.navigationIcon =
                ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
            // From onboarding the close icon just finishes. Otherwise it behaves like the system
            // back action.
            tabsToolbar.setNavigationOnClickListener {
                if (fromOnBoarding) {
                    finish()
                    return@setNavigationOnClickListener
                }
                onBackPressed()
            }
        }
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }


    /**
     * The flags are checked in a fixed order: fromOnBoarding, then update, then the registration
     * path. For example, fromOnBoarding=true with update=true runs only userUpdateData.
     */
    private fun continueTo() {
        if (fromOnBoarding) {
            userUpdateData()
            return
        }
        if (update) {
            try {
                val registerInfo = Gson().toJson(registerData, RegisterData::class.java)
                // Only receivers registered with LocalBroadcastManager in this process for this
                // action string receive the serialized data.
                val intent = Intent("it.route220.evway.ACTION_SEND_DATA")
                intent.putExtra("registerData", registerInfo)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            finish()
            return
        }
        registerData?.apply {
            // The entered PIN is stored in the data before it is serialized, so the agreements
            // screen receives it.
            pin = pinView.value
            try {
                val registerInfo = Gson().toJson(this, RegisterData::class.java)

                val intent = Intent(this@NumberCheckActivity.baseContext, AgreementsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("registerData", registerInfo)
                startActivity(intent)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun pinCodeCheck() {

        try {
            // The loading dialog is shown before the request is built. Each outcome of the
            // callback dismisses it.
            initProgressDialog()

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            // Bodies are logged in full, but the App-Token header value is hidden in the log.
            logging.redactHeader("App-Token")

            // This builds {"language", "apiMethod":"pinCodeCheck", "payload":{phonePrefix, phone,
            // pin}}. The language field carries the country code here, for example "US" for en_US,
            // while userUpdateData sends the language code such as "en".
            val payload = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "pinCodeCheck"
                "payload" to json {
                    "phonePrefix" to registerData?.phonePrefix
                    "phone" to registerData?.phone
                    "pin" to pinView.value
                }
            }

            val JSON = "application/json; charset=utf-8".toMediaType()
            val body = payload.toString().toRequestBody(JSON)
            // Read and write timeouts are 40 seconds each. The connect timeout keeps OkHttp's
            // default.
            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build()
            val request = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", key)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://api.charging-service.example/api/v3/rest")
                .build()
            // enqueue returns at once. The callbacks arrive on an OkHttp worker thread.
            client.newCall(request).enqueue(object : Callback {
                // A network failure only closes the loading dialog. The user sees no message.
                override fun onFailure(call: Call, e: IOException) {
                    this@NumberCheckActivity.runOnUiThread {
                        dismissProgressDialog()
                    }
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {

                    this@NumberCheckActivity.runOnUiThread {
                        dismissProgressDialog()
                    }

                    if (response.code == 200) {
                        response.body?.apply {

                            // The body is read into a string once and reused, because an OkHttp
                            // response body can be consumed only once.
                            val bodyResponse = this.string()

                            // The same JSON is parsed twice, once as MessageResponse and once as
                            // SuccessResponse. Each parse has its own try, so a server message can
                            // be shown and the flow can still continue, and a failure in one parse
                            // does not stop the other.
                            try {
                                val messageResponse =
                                    Gson().fromJson(bodyResponse, MessageResponse::class.java)
                                val msg = messageResponse.message
                                if (msg.show) {
                                    this@NumberCheckActivity.runOnUiThread {
                                        showWarningDialog(msg.title, msg.description)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            try {
                                val successResponse =
                                    Gson().fromJson(bodyResponse, SuccessResponse::class.java)
                                if (successResponse.success) {
                                    this@NumberCheckActivity.runOnUiThread {
                                        continueTo()
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        // A non-200 response can only show the server's message. It never calls
                        // continueTo.
                        response.body?.apply {

                            val bodyResponse = this.string()

                            try {
                                val messageResponse =
                                    Gson().fromJson(bodyResponse, MessageResponse::class.java)

                                val msg = messageResponse.message
                                if (msg.show)
                                    this@NumberCheckActivity.runOnUiThread {
                                        showWarningDialog(msg.title, msg.description)
                                    }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the registration fields as a userUpdateData call, authenticated with the selected
     * user's Auth-Key. The activity finishes on success. With no selected user it returns before
     * showing any dialog.
     */
    private fun userUpdateData() {

        val user = getSelectedUser(this) ?: return

        initProgressDialog()

        val payload = JSONObject()
        try {
            // JSONObject.put leaves out a key whose value is null, so missing fields are simply
            // absent from the payload.
            payload.put("firstName", registerData?.name)
            payload.put("lastName", registerData?.surname)
            payload.put("birth", registerData?.birth)
            payload.put("street", registerData?.street)
            payload.put("streetNumber", registerData?.streetNumber)
            payload.put("city", registerData?.city)
            payload.put("postalCode", registerData?.postalCode)
            payload.put("phone", registerData?.phone)
            payload.put("phonePrefix", registerData?.phonePrefix)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val postData = JSONObject()
        try {
            postData.put("language", Locale.getDefault().language)
            postData.put("apiMethod", "userUpdateData")
            postData.put("payload", payload)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val JSON = "application/json; charset=utf-8".toMediaType()
        val body = postData.toString().toRequestBody(JSON)
        val client = OkHttpClient.Builder()
            .build()
        client.newCall(
            Request.Builder()
                .addHeader("App-Token", key)
                .addHeader("Auth-Key", user.userAuthEncoded!!)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .method("POST", body)
                .url("https://api.charging-service.example/api/v3/rest")
                .build()
        ).enqueue(object : Callback {

            // A failure only dismisses the loading dialog and leaves the screen open.
            override fun onFailure(call: Call, e: IOException) {
                this@NumberCheckActivity.runOnUiThread {
                    dismissProgressDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {

                this@NumberCheckActivity.runOnUiThread {
                    dismissProgressDialog()
                }

                // Only a 200 response whose success flag is true closes the screen. Any other
                // result leaves the user on this page with no message.
                if (response.code == 200) {
                    response.body?.apply {

                        val bodyResponse = this.string()

                        try {
                            val successResponse =
                                Gson().fromJson(bodyResponse, SuccessResponse::class.java)
                            if (successResponse.success) {
                                this@NumberCheckActivity.runOnUiThread {
                                    finish()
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

    private fun initProgressDialog() {
        // Inflates custom_dialog and shows it immediately. Its cancel view closes the dialog, but
        // the request that is already running keeps going.
        progressDialog = MaterialDialog(this).apply {
            val customView = LayoutInflater.from(this@NumberCheckActivity)
                .inflate(R.layout.custom_dialog, null)
            customView.findViewById<TextView>(R.id.cancel).setOnClickListener {
                progressDialog?.dismiss()
            }
            customView(
                view = customView
            )
            show()
        }
    }

    private fun showWarningDialog(title: String, description: String) {
        // This replaces the field's reference. The loading dialog's dismissal was posted to the UI
        // thread before this call, so it has already run and no dialog is lost.
        progressDialog = MaterialDialog(this).title(text = title).message(text = description)
        progressDialog?.positiveButton(R.string.ok)
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Closes any dialog still showing so that it does not outlive the activity's window.
        progressDialog?.dismiss()
        super.onDestroy()
    }
}
