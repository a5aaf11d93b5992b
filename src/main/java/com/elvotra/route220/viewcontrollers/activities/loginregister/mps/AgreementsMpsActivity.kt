/*
 * Collects the user's consent on the terms and audience switches, then submits a registration
 * request built from the RegisterData passed in as JSON. On a 200 response it parses the returned
 * user and encrypts the credentials. It then either stores the user info (Google login) or hands
 * the user JSON to activation. Other responses show the server's message in a dialog. The progress
 * spinner and the warning dialog share one progressDialog field, so only the most recently shown
 * one can be dismissed through it.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister.mps

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.util.AESEncryption
import com.elvotra.route220.util.LoginType
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.key
import com.elvotra.route220.util.openUrl
import com.elvotra.route220.util.saveStringToPref
import com.elvotra.route220.util.unSelectAllUsers
import com.elvotra.route220.viewcontrollers.activities.loginregister.ActivationActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.RegisterActivity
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
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

/**
 * Implements KodeinAware, so the kodein property supplies the dependency container, found lazily
 * from the nearest context through closestKodein.
 */
class AgreementsMpsActivity : AppCompatActivity(), KodeinAware {

    override val kodein by closestKodein()
    /**
     * Holds whichever dialog was assigned last, either the progress spinner or a warning.
     * Assigning a new one drops the reference to the previous one, so dismissProgressDialog and
     * onDestroy can only close the current dialog.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null unless onCreate parses the intent extra; while null, doRegister does nothing at
     * all.
     */
    private var registerData: RegisterData? = null
    private val TAG = "AgreementsActivity"

    /**
     * Wraps the base context with Lokalise so resource strings are resolved through its wrapper;
     * the !! throws if the system passes a null context.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!));
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mps_agreements)

        // The "registerData" extra is RegisterData serialized with Gson. A missing extra or a
        // parse failure leaves registerData null, and in that case the continue button silently
        // has no effect.
        intent.getStringExtra("registerData")?.let {
            try {
                registerData = Gson().fromJson(it, RegisterData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initToolbar()

        //init continue button
        findViewById<MaterialButton>(R.id.continue_btn).setOnClickListener {
            // isValid shows its own warning dialog when validation fails, so nothing more is
            // needed here.
            if (isValid()) {
                doRegister()
            }
        }

        //audience
        findViewById<ImageView>(R.id.buttonAudience).setOnClickListener {
            // Opens the shared detail screen with title and description strings as extras.
            // REORDER_TO_FRONT brings an existing instance of that screen forward instead of
            // stacking a new one.
            val intent = Intent(baseContext, TermsDetailsMpsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("title", getString(R.string.mps_agreements_audience_title))
            intent.putExtra("desc", getString(R.string.mps_agreements_audience_desc))
            startActivity(intent)
        }

        //functional
        findViewById<ImageView>(R.id.buttonFunctional).setOnClickListener {
            val intent = Intent(baseContext, TermsDetailsMpsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("title", getString(R.string.mps_agreements_functional_title))
            intent.putExtra("desc", getString(R.string.mps_agreements_functional_desc))
            startActivity(intent)
        }

        //back button
        findViewById<Button>(R.id.back_btn).setOnClickListener {
            try {
                // Returns to RegisterActivity, reordering it to the front if it is already in the
                // task, and then finishes this screen.
                val i = Intent(this, RegisterActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(i)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The terms and privacy rows open addresses stored as string resources through openUrl.
        findViewById<ConstraintLayout>(R.id.termsDetails).setOnClickListener {
            openUrl(this,getString(R.string.agreements_row_terms_pdf))
        }
        findViewById<ConstraintLayout>(R.id.privacyDetails).setOnClickListener {
            openUrl(this,getString(R.string.agreements_row_privacy_pdf))
        }
    }

    /**
     * The toolbar title is replaced only when the "toolbar" extra is present; otherwise the
     * layout's title remains. The close icon calls onBackPressed, which, unlike back_btn, does not
     * explicitly start RegisterActivity.
     */
    private fun initToolbar() {
        getToolbarTitle()?.let {
            findViewById<Toolbar>(R.id.tabsToolbar).title = it
        }
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }


    /**
     * Shows the progress dialog, builds the JSON request and enqueues it. The callbacks run on an
     * OkHttp worker thread, which is why the warning dialog is posted through runOnUiThread.
     */
    private fun doRegister() {
        registerData?.let { data ->
            try {
                initProgressDialog()

                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BASIC

                // "language" is the default locale's country code, so en_US sends "US".
                // registrationStepId is fixed at 100. generalTerms and audienceTerms read the
                // switches at tap time. privacyTerms and functionalTerms are always sent as true,
                // and newsletterTerms and autoRechargeEnabled as false, whatever the UI shows.
                val payload = json {

                    "language" to Locale.getDefault().country
                    "apiMethod" to "userRegister"
                    "payload" to json {
                        "email" to data.email
                        "password" to data.password
                        "registerType" to data.loginType.value
                        "countryCode" to data.countryCode
                        "registrationStepId" to 100
                        "code" to data.code
                        "generalTerms" to findViewById<SwitchCompat>(R.id.termsSwitch).isChecked
                        "privacyTerms" to true
                        "audienceTerms" to findViewById<SwitchCompat>(R.id.switchAudience).isChecked
                        "functionalTerms" to true
                        "newsletterTerms" to false
                        "autoRechargeEnabled" to false
                    }
                }

                val body = payload.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                // A new client is built for each attempt. BASIC logging records the request and
                // response lines, and reads and writes each time out after 40 seconds.
                val client = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .readTimeout(40, TimeUnit.SECONDS).writeTimeout(40, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder().method("POST", body)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://platform.example/api/v3/rest")
                    .build()

                // enqueue returns at once; the request runs asynchronously and reports through the
                // callback.
                client.newCall(request).enqueue(object : Callback {
                    // A network failure only closes the spinner and prints the error, so the user
                    // sees no message.
                    override fun onFailure(call: Call, e: IOException) {
                        dismissProgressDialog()
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        dismissProgressDialog()
                        // Only status 200 counts as success. Any other code, including other 2xx
                        // codes, is parsed as a MessageResponse.
                        if (response.code == 200) {
                            response.body?.let { body ->
                                val bodyString = body.string()
                                try {
                                    val userResponse =
                                        Gson().fromJson(bodyString, UserResponse::class.java)
                                    val user = userResponse.user

                                    // If encryption returns null, nothing is saved or started and
                                    // the screen stays open.
                                    encryptCredentials(data.email, data.password)?.let { enc ->
                                        unSelectAllUsers(baseContext)
                                        saveStringToPref(baseContext, "encoded_credentials", null)

                                        // The returned user object is enriched locally with the
                                        // plain password, the encrypted credentials and the
                                        // selected flag before it is serialized.
                                        user.userPassword = data.password
                                        user.userAuthEncoded = enc
                                        user.isSelectedUser = true


                                        // A Google registration stores the user JSON through
                                        // encryptStoreUserInfo and needs no activation. Every
                                        // other login type passes the JSON to ActivationActivity
                                        // under "userData". Both paths finish this screen.
                                        if (data.loginType == LoginType.GOOGLE) {
                                            val userData: String = Gson().toJson(user)
                                            encryptStoreUserInfo(baseContext, userData)
                                        } else {
                                            //activation needed
                                            val userData: String = Gson().toJson(user)
                                            val i =
                                                Intent(baseContext, ActivationActivity::class.java)
                                            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                            i.putExtra("userData", userData)
                                            startActivity(i)
                                        }
                                        finish()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            response.body?.let { body ->
                                val bodyString = body.string()
                                try {
                                    val response =
                                        Gson().fromJson(bodyString, MessageResponse::class.java)
                                    val message = response.message
                                    // The server decides through message.show whether the title
                                    // and description are displayed.
                                    if (message.show) {
                                        runOnUiThread {
                                            showWarningDialog(message.title, message.description)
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
    }

    /**
     * Closes any open dialog so it does not outlive the activity window.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }


    /**
     * The custom view's cancel control only dismisses the dialog. The enqueued request is not
     * cancelled, so its callback still runs later.
     */
    protected fun initProgressDialog() {
        progressDialog = MaterialDialog(this).apply {
            val customView = LayoutInflater.from(this@AgreementsMpsActivity).inflate(R.layout.custom_dialog, null)
            val cancel = customView.findViewById<TextView>(R.id.cancel)
            cancel.setOnClickListener {
                progressDialog?.dismiss()
            }

            customView(view = customView)
            show()
        }
    }

    protected fun showWarningDialog(title: String, description: String) {
        // The network callback can arrive after the screen is finishing or destroyed; showing a
        // dialog then is skipped.
        if (isFinishing || isDestroyed) return
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
            .apply {
                // The warning replaces the progressDialog reference, so a later
                // dismissProgressDialog closes this warning instead.
                positiveButton(R.string.ok)
                show()
            }
    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    private fun encryptCredentials(email: String, password: String): String? {
        val credentials = credentialsToJSON(email, password)
        return AESEncryption.encrypt(this, "----------------" + credentials)
    }

    private fun credentialsToJSON(email: String, password: String): String {
        val jsonObject = JSONObject()
        jsonObject.put("email", email)
        jsonObject.put("password", password)
        return jsonObject.toString()
    }

    /**
     * Only the terms switch is checked. If it is off, the message becomes error_terms plus a
     * newline, a warning with an empty title is shown, and false is returned, so doRegister never
     * runs.
     */
    private fun isValid(): Boolean {
        var result = true
        var message = ""

        if (!findViewById<SwitchCompat>(R.id.termsSwitch).isChecked) {
            result = false
            message += getString(R.string.error_terms) + "\n"
        }

        if (message.isNotEmpty()) {
            runOnUiThread {
                showWarningDialog("", message)
            }
        }
        return result
    }

}
