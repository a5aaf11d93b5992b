/*
 * Collects a phone number with a country calling code during a KYC sign-up flow, asks a remote API
 * to send a PIN to it, and moves on to NumberCheckActivity once the server reports success. The
 * sign-up record arrives as JSON in the "registerData" extra, is updated with the phone and
 * prefix, and is passed forward as JSON again. A press on continue runs isValid, then pinCodeSend,
 * then continueTo once the server replies. The progressDialog field is shared by the progress and
 * warning dialogs, so whichever was shown last is the one dismissed.
 */
package com.elvotra.route220.viewcontrollers.activities.kyc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.util.key
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_kyc_number.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Intent extras read here are "registerData", "closeable", "fromOnBoarding", "update" and
 * "toolbar".
 */
class NumberActivity : AppCompatActivity() {

    private val TAG = "NumberActivity"

    /**
     * Stays null if the extra is missing or Gson fails to parse it, and then both the back button
     * and continueTo do nothing.
     */
    private var registerData: RegisterData? = null
    /**
     * Defaults to true, so the toolbar close icon shows unless the caller passes false.
     */
    private var closeable: Boolean = true
    /**
     * Points to the last dialog opened by initProgressDialog or showWarningDialog, because both of
     * them assign it.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * This screen never reads it; it is only forwarded to NumberCheckActivity.
     */
    private var update: Boolean = false
    /**
     * When true, the back and close actions just finish this screen, and the description and
     * back-button text change.
     */
    private var fromOnBoarding: Boolean = false

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so resources resolve through Lokalise; the !! throws if the
        // system passes null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_number)

        // The picker label is a plus sign and the integer value of the phone code, e.g. a code of
        // 44 shows "+44"; refreshView is needed so the new generator is applied to the current
        // label.
        countryPicker.cpViewHelper.cpViewConfig.setViewTextGenerator {
            "+${it.phoneCode.toInt()}"
        }
        countryPicker.cpViewHelper.refreshView()
        countryPicker.cpViewHelper.cpDialogConfig.setShowFullScreen(true)

        // A parse failure is only printed, which leaves registerData null.
        intent.getStringExtra("registerData")?.let {
            try {
                registerData = Gson().fromJson(it, RegisterData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        closeable = intent.getBooleanExtra("closeable", true)
        fromOnBoarding = intent.getBooleanExtra("fromOnBoarding", false)

        update = intent.getBooleanExtra("update", false)
        initToolbar()

        // No request is sent while the number fails validation.
        continue_btn.setOnClickListener {
            if (isValid()) {
                pinCodeSend()
            }
        }

        back_btn.setOnClickListener() {
            registerData?.let {
                if (fromOnBoarding) {
                    finish()
                } else {
                    try {
                        val registerJson =
                            Gson().toJson(it, RegisterData::class.java)
                        // Reorder-to-front brings an existing AddressActivity forward instead of
                        // stacking a new one, and the current registerData is handed back to it.
                        val goNumir =
                            Intent(baseContext, AddressActivity::class.java)
                        goNumir.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        goNumir.putExtra(
                            "registerData",
                            registerJson
                        )
                        startActivity(goNumir)
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        if (fromOnBoarding) {
            desc.text = getString(R.string.onboarding_kyc_number_desc)
            back_btn.text = getString(R.string.onboarding_kyc_dismiss_button)
        }
    }

    private fun initToolbar() {
        getToolbarTitle()?.let {
            tabsToolbar.title = it
        }

        // Without closeable there is no navigation icon, so this listener is never set.
        if (closeable) {
            tabsToolbar.navigationIcon =
                ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
            tabsToolbar.setNavigationOnClickListener {
                if (fromOnBoarding){
                    finish()
                } else {
                    // Outside onboarding, the close icon acts like the system back action, not
                    // like back_btn.
                    onBackPressed()
                }
            }
        }
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }

    /**
     * Old errors are cleared first so that a fixed field stops showing one. An empty field fails
     * both checks and gets the same message twice. For example, "123" has length 3, which is below
     * 4, so it fails, while "1234" passes.
     */
    private fun isValid(): Boolean {
        var isValid = true

        number_text.error = null
        number_text_layout.error = null
        number_text_layout.contentDescription = null

        if ((number_text.text?.toString()?.length ?: 0) <= 0) {
            number_text_layout.error = getString(R.string.kyc_number_error_number)
            number_text_layout.contentDescription =
                getString(R.string.kyc_number_error_number)
            isValid = false
        }

        if ((number_text.text?.toString()?.length ?: 0) < 4) {
            number_text_layout.error = getString(R.string.kyc_number_error_number)
            number_text_layout.contentDescription =
                getString(R.string.kyc_number_error_number)
            isValid = false
        }

        return isValid
    }

    private fun continueTo() {
        registerData?.let {
            // The phone is stored exactly as typed, and the prefix comes from the picker's current
            // selection, e.g. "+44".
            it.phone = number_text.text.toString()
            it.phonePrefix = "+${countryPicker.cpViewHelper.selectedCountry.value?.phoneCode}"

            try {
                val registerJson = Gson().toJson(it, RegisterData::class.java)
                // The same record, now holding the phone, goes to NumberCheckActivity with the
                // update and onboarding flags, and this screen finishes.
                val goNumir = Intent(baseContext, NumberCheckActivity::class.java)
                goNumir.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                goNumir.putExtra("registerData", registerJson)
                goNumir.putExtra("update", update)
                goNumir.putExtra("fromOnBoarding", fromOnBoarding)
                startActivity(goNumir)
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    // Requests a PIN code for the entered number; moves on once the server reports success.
    private fun pinCodeSend() {
        try {
            // The progress dialog opens before the request, and each callback dismisses it on the
            // UI thread.
            initProgressDialog()

            // At BODY level the interceptor logs full request and response bodies; the App-Token
            // header's value is redacted in those logs.
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("App-Token")

            // The "language" field takes the default locale's country code. The payload carries
            // the same prefix and number that continueTo will store later.
            val json = json {
                "language" to Locale.getDefault().country
                "apiMethod" to "pinCodeSend"
                "payload" to json {
                    "phonePrefix" to "+${countryPicker.cpViewHelper.selectedCountry.value?.phoneCode}"
                    "phone" to number_text.text.toString()
                }
            }
            val JSON = "application/json; charset=utf-8".toMediaType()
            val body = json.toString().toRequestBody(JSON)

            // A new client is built for each send, with read and write timeouts of 40 seconds
            // each.
            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build()
            val request: Request = Request.Builder()
                .method("POST", body)
                .addHeader("App-Token", key)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.example/api/v3/rest")
                .build()
            val call: Call = client.newCall(request)
            // enqueue runs the call off the main thread and calls back on an OkHttp worker thread,
            // so every view or dialog change is posted through runOnUiThread.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // On a network failure the user sees no message; the dialog closes and the
                    // stack trace is printed.
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    e.printStackTrace()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                    if (response.code == 200) {
                        response.body?.let {
                            // string() consumes the body, so it is read once and the same text is
                            // parsed twice.
                            val responseString = it.string()
                            try {
                                val messageResponse =
                                    Gson().fromJson(
                                        responseString,
                                        MessageResponse::class.java
                                    ).message

                                // A message is shown only when the server sets show; if parsing
                                // fails, the success check below still runs.
                                if (messageResponse.show) {
                                    runOnUiThread {
                                        showWarningDialog(
                                            messageResponse.title,
                                            messageResponse.description
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            try {
                                val successResponse: SuccessResponse =
                                    Gson().fromJson(
                                        responseString,
                                        SuccessResponse::class.java
                                    )
                                // The success check is independent of the message, so one response
                                // can both show a warning and navigate on.
                                if (successResponse.success) {
                                    runOnUiThread {
                                        continueTo()
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        // A non-200 reply can only show the server's message and never moves on to
                        // the next screen.
                        response.body?.let {
                            val responseString = it.string()
                            try {
                                val messageResponse =
                                    Gson().fromJson(
                                        responseString,
                                        MessageResponse::class.java
                                    ).message
                                if (messageResponse.show) {
                                    runOnUiThread {
                                        showWarningDialog(
                                            messageResponse.title,
                                            messageResponse.description
                                        )
                                    }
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
     * Cancel only dismisses the dialog. The request keeps running, and a later success can still
     * navigate.
     */
    protected fun initProgressDialog() {
        val dialog = MaterialDialog(this)

        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener {
            progressDialog?.dismiss()
        }
        val customeView = dialog.customView(view = view)
        progressDialog = customeView
        customeView.show()
    }

    protected fun showWarningDialog(title: String, description: String) {
        val dialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        dialog.positiveButton(R.string.ok)
        // This replaces the progress dialog reference, so later calls to dismissProgressDialog
        // close this warning instead.
        progressDialog = dialog
        dialog.show()

    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissing the dialog before the activity is destroyed keeps its window from outliving
        // the activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }
}
