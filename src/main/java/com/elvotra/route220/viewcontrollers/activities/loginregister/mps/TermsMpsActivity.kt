/*
 * Shows an agreements screen where the user sets consent switches, opens the terms and privacy
 * documents, and submits the choices to a REST endpoint. onCreate decodes a Gson-encoded User from
 * the "user" extra and wires the buttons. Continue runs isValid, which requires the terms switch,
 * and then termsAcceptedRequest posts a JSON body asynchronously with OkHttp. The OkHttp callbacks
 * run off the main thread, so dialog work is posted with runOnUiThread, and most outcomes end by
 * finishing the activity. One progressDialog field holds whichever dialog was shown last, the
 * progress one or a warning, so every dismiss acts on that one.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister.mps

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.AESEncryption
import com.elvotra.route220.util.key
import com.elvotra.route220.util.openUrl
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class TermsMpsActivity : AppCompatActivity(), KodeinAware {
    private val TAG = "AgreementsActivity"

    /**
     * Resolves the nearest Kodein container through the context chain.
     */
    override val kodein: Kodein by closestKodein()

    /**
     * Shared by the progress and warning dialogs: each show replaces it, so dismissProgressDialog
     * and onDestroy close only the latest dialog.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null when the extra is missing or fails to parse, and then termsAcceptedRequest sends
     * nothing.
     */
    private var user: User? = null
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context routes resource lookups such as getString through Lokalise.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mps_agreements)
        val jsonUser: String? = intent.getStringExtra("user")
        if (jsonUser != null) {
            // A malformed payload is only printed, so the screen still opens with user left null.
            try {
                val gson = Gson()
                user = gson.fromJson(jsonUser, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initToolbar()

        // The request is sent only after validation passes, which guarantees that generalTerms is
        // true in the payload.
        findViewById<MaterialButton>(R.id.continue_btn).setOnClickListener {
            if (isValid()) {
                termsAcceptedRequest()
            }
        }

        findViewById<ConstraintLayout>(R.id.termsDetails).setOnClickListener {
            // The link comes from a string resource, so it can differ per locale.
            val url = getString(R.string.agreements_row_terms_pdf)
            openUrl(this, url)
        }

        findViewById<ConstraintLayout>(R.id.privacyDetails).setOnClickListener {
            val url = getString(R.string.agreements_row_privacy_pdf)
            openUrl(this, url)
        }

    }


    private fun initToolbar() {
        // The layout's own title stays when no "toolbar" extra was passed.
        toolbarTitle?.let {
            findViewById<Toolbar>(R.id.tabsToolbar).title = it
        }
        // The close icon acts like back, leaving without sending the agreements.
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Read from the intent on each access rather than cached.
     */
    private val toolbarTitle: String?
        get() = intent.getStringExtra("toolbar")


    private fun termsAcceptedRequest() {
        user?.let {
            try {
                // The progress dialog is shown before the call, and every callback path dismisses
                // it.
                initProgressDialog()
                val client: OkHttpClient
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BODY
                // BODY level logs full request and response bodies, while the App-Token value is
                // masked in those logs.
                logging.redactHeader("App-Token")
                // language takes the country part of the default locale, so en_US sends "US".
                // privacyTerms and functionalTerms are always true, while the other two flags
                // mirror their switches.
                val jsonObject = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "userSetAgreements"
                    "payload" to json {
                        "generalTerms" to findViewById<SwitchCompat>(R.id.termsSwitch).isChecked
                        "privacyTerms" to true
                        "audienceTerms" to findViewById<SwitchCompat>(R.id.switchAudience).isChecked
                        "functionalTerms" to true
                    }
                }

                val MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

                val jsonRequestBody = jsonObject.toString().toRequestBody(MEDIA_TYPE)

                // A new client is built for each submission, with 40-second read and write
                // timeouts and the library default connect timeout.
                val httpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .readTimeout(40, TimeUnit.SECONDS)
                    .writeTimeout(40, TimeUnit.SECONDS)
                client = httpClient.build()


                val request = Request.Builder()
                    .method("POST", jsonRequestBody)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://api.charging-service.example/api/v3/rest")
                    .build()

                // enqueue returns at once, and the Callback methods run later on an OkHttp worker
                // thread.
                client
                    .newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // Network failure closes the dialog and the screen without telling the
                            // user.
                            runOnUiThread {
                                dismissProgressDialog()
                                finish()
                            }
                            e.printStackTrace()
                        }

                        override fun onResponse(call: Call, response: Response) {
                            runOnUiThread {
                                dismissProgressDialog()
                            }

                            // With status 200 the activity finishes only when a body is present.
                            // Without one, the screen stays open with the dialog already
                            // dismissed.
                            if (response.code == 200) {
                                response.body?.let {
                                    try {
                                        finish()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                // Any other status is read as a MessageResponse, and its show flag
                                // decides between a warning and finishing at once.
                                response.body?.let {
                                    val str = it.string()
                                    val gson = Gson()
                                    try {
                                        val messageResponse = gson.fromJson(str, MessageResponse::class.java)
                                        val message  = messageResponse.message
                                        if (message.show) {
                                            runOnUiThread {
                                                showWarningDialog(message.title, message.description)
                                                // showWarningDialog has just put the warning into
                                                // progressDialog, so this finishes the activity when
                                                // the user closes that warning.
                                                progressDialog?.onDismiss { finish() }
                                            }
                                        } else {
                                            finish()
                                        }
                                    } catch (e: Exception) {
                                        // An unparsable error body still finishes the screen.
                                        e.printStackTrace()
                                        finish()
                                    }
                                }
                            }
                        }
                    })
            } catch (e: IOException) {
                e.printStackTrace()
                finish()
            }
        }
    }


    protected fun initProgressDialog() {
        progressDialog = MaterialDialog(this).apply {
            val view = LayoutInflater.from(this@TermsMpsActivity).inflate(R.layout.custom_dialog, null)
            // Cancel only hides the dialog. The request keeps running, and its callback still
            // dismisses and finishes.
            view.findViewById<TextView>(R.id.cancel).setOnClickListener { progressDialog?.dismiss() }
            this.customView(view = view)
        }
        progressDialog?.show()
    }
    protected fun showWarningDialog(title: String, description: String) {
        // Replaces the progress dialog reference, so later dismiss calls close this warning
        // instead.
        progressDialog = MaterialDialog(this).apply {
            title(text = title)
            message(text = description)
            this.positiveButton(R.string.ok)
        }
        progressDialog?.show()
    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }
    override fun onDestroy() {
        // Dismissing before the activity is destroyed keeps a showing dialog from leaking its
        // window.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun encryptCredentials(email: String, password: String): String {
        val jsonPassword = credentialsToJSON(email, password)
        val paddedPassword = "----------------$jsonPassword"
        return AESEncryption.encrypt(this, paddedPassword)
    }

    private fun credentialsToJSON(email: String, password: String): String {
        val jsonPassword = JSONObject()
        jsonPassword.put("email", email)
        jsonPassword.put("password", password)
        return jsonPassword.toString()
    }

    /**
     * Collects one message line per failed check, and today only the terms switch is checked. For
     * example, if the switch is off, the result is false and the error_terms text is shown.
     */
    private fun isValid(): Boolean {
        var result = ""
        var validated = true

        val termsValid = findViewById<SwitchCompat>(R.id.termsSwitch).isChecked
        if (!termsValid) {
            validated = false
            result += "${getString(R.string.error_terms)}\n"
        }

        if (result.isNotEmpty()) {
            // The warning has an empty title, and the message is the joined error lines.
            runOnUiThread { showWarningDialog("", result) }
        }

        return validated
    }

}
