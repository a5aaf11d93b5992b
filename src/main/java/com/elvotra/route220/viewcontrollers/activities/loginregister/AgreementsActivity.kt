/*
 * Runs the last registration step: it reads the RegisterData passed as a JSON string extra, asks
 * the user to accept the agreement switches, and posts a "userRegister" request with OkHttp. The
 * continue button calls isValid and then doRegister. doRegister shows a progress dialog, builds
 * the JSON body from registerData and the three switches, and enqueues the call. On HTTP 200 the
 * returned user gets encrypted credentials and is marked as selected. It is then either stored
 * (Google login) or handed to ActivationActivity. Other status codes may show a server message in
 * a warning dialog. The progress dialog and the warning dialog share one field, which onDestroy
 * dismisses.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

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
import com.elvotra.route220.models.responses.message.Message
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
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_agreements.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class AgreementsActivity : AppCompatActivity(), KodeinAware {
    /**
     * Resolves dependencies from the nearest Kodein container, which the KodeinAware interface
     * requires.
     */
    override val kodein : Kodein by closestKodein()
    /**
     * Holds whichever dialog was shown last, so dismissProgressDialog and onDestroy act only on
     * the most recent one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null when the extra is missing or fails to parse, and doRegister then sends nothing.
     */
    private var registerData: RegisterData? = null
    private val TAG = "AgreementsActivity"

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with Lokalise so this activity's resource strings are resolved
        // through it; newBase is asserted non-null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreements)

        // A parse failure is printed and swallowed, which leaves registerData null rather than
        // crashing onCreate.
        val tempData = intent.getStringExtra("registerData")
        if(tempData!=null){
            try {
               registerData = Gson().fromJson(tempData, RegisterData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initToolbar()

        continue_btn.setOnClickListener {
            // isValid shows its own warning when a required switch is off, so this click then does
            // nothing more.
            if(isValid()){
                doRegister()
            }
        }
        back_btn.setOnClickListener {
            try {
                val intent = Intent(this, RegisterActivity::class.java)
                // REORDER_TO_FRONT brings an existing RegisterActivity instance forward, and
                // finish then removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                finish()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        termsDetails.setOnClickListener {
            // Each details row opens a document whose URL comes from string resources.
            openUrl(this, getString(R.string.agreements_row_terms_pdf))
        }

        privacyDetails.setOnClickListener {
            openUrl(this, getString(R.string.agreements_row_privacy_pdf))
        }

        newsletterDetails.setOnClickListener {
            openUrl(this, getString(R.string.agreements_row_newsletter_pdf))
        }
    }

    private fun initToolbar() {
        // The title comes from the optional "toolbar" extra; without it the toolbar keeps its
        // layout title.
        if (getToolbarTitle() != null) {
            tabsToolbar.title = getToolbarTitle()
        }

        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        // The close icon goes through normal back handling.
        tabsToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }

    private fun doRegister(){
        // Without parsed registerData no dialog appears and no request is made.
        if(registerData!=null){
            try {
                // The progress dialog is shown before the asynchronous call, and both callbacks
                // dismiss it.
                initProgressDialog()
                val builder = OkHttpClient.Builder()

                val logging = HttpLoggingInterceptor()
                // BASIC logs request and response lines only, not bodies.
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
                builder.addInterceptor(logging)

                // "language" takes the default locale's country code (for example "DE" for de_DE),
                // not its language code. The payload fixes registrationStepId at 100 and
                // autoRechargeEnabled at false. The three agreement flags are read from the
                // switches when the body is built.
                val body: JSONObject = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "userRegister"
                    "payload" to json {
                        "email" to registerData!!.email
                        "password" to registerData!!.password
                        "registerType" to registerData!!.loginType.value
                        "countryCode" to registerData!!.countryCode
                        "registrationStepId" to 100
                        "generalTerms" to termsSwitch.isChecked
                        "privacyTerms" to privacySwitch.isChecked
                        "newsletterTerms" to newsletterSwitch.isChecked
                        "autoRechargeEnabled" to false
                        "name" to registerData!!.name
                        "surname" to registerData!!.surname
                        "birth" to registerData!!.birth
                        "street" to registerData!!.street
                        "streetNumber" to registerData!!.streetNumber
                        "postalCode" to registerData!!.postalCode
                        "city" to registerData!!.city
                        "phonePrefix" to registerData!!.phonePrefix
                        "phone" to registerData!!.phone
                        "pin" to registerData!!.pin
                    }
                }

                val JSON = "application/json; charset=utf-8".toMediaType()
                val requestBody = body.toString().toRequestBody(JSON)
                // Read and write timeouts are 40 seconds each; the connect timeout keeps OkHttp's
                // default.
                val client = builder.readTimeout(40000, TimeUnit.MILLISECONDS).writeTimeout(40000, TimeUnit.MILLISECONDS).build()

                val request = Request.Builder()
                    .method("POST", requestBody)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://api.service.example/api/v3/rest")
                    .build()

                // OkHttp runs these callbacks on a background thread, so dialog creation inside
                // them goes through runOnUiThread.
                client.newCall(request).enqueue(object : Callback{
                    override fun onFailure(call: Call, e: IOException) {
                        dismissProgressDialog()
                        // On network failure only the stack trace is printed; the user sees no
                        // message and can press continue again.
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        dismissProgressDialog()
                        // Only status 200 counts as success. Any other code, including other 2xx
                        // codes, takes the message branch.
                        if(response.code==200){
                            val responseBody: ResponseBody? = response.body
                            if (responseBody != null) {
                                // string() reads the whole body, and it can be consumed only once.
                                val responseString = responseBody.string()
                                try {
                                    val user = Gson().fromJson(responseString, UserResponse::class.java).user
                                    // If encryption returns null, the callback returns without
                                    // saving the user or leaving the screen.
                                    val encryptedCredentials: String? = encryptCredentials(registerData!!.email, registerData!!.password)
                                    if(encryptedCredentials==null) {
                                        return
                                    }
                                    // Other stored users are unselected and the saved
                                    // "encoded_credentials" value is cleared before this user is
                                    // marked as selected.
                                    unSelectAllUsers(baseContext)
                                    saveStringToPref(baseContext, "encoded_credentials", null)
                                    user.userPassword = registerData!!.password
                                    user.userAuthEncoded = encryptedCredentials
                                    user.isSelectedUser = true

                                    // Google registrations are encrypted and stored here. Other
                                    // types pass the user JSON to ActivationActivity as the
                                    // "userData" extra without storing it.
                                    if(registerData!!.loginType == LoginType.GOOGLE){
                                        val userJson = Gson().toJson(user)
                                        encryptStoreUserInfo(baseContext, userJson)
                                    } else {
                                        val currentUserJson = Gson().toJson(user)
                                        val switchActivity = Intent(baseContext, ActivationActivity::class.java)
                                        switchActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        switchActivity.putExtra("userData", currentUserJson)
                                        startActivity(switchActivity)
                                    }

                                    // finish runs in both branches, so this screen leaves the back
                                    // stack after a successful registration.
                                    finish()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            val responseBody: ResponseBody? = response.body
                            if (responseBody != null) {
                                val responseString = responseBody.string()
                                try {
                                    val message: Message = Gson().fromJson(responseString, MessageResponse::class.java).message
                                    // Only messages flagged show are displayed; any other error
                                    // response is dropped silently.
                                    if(message.show){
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
     * Builds a new dialog on each call from custom_dialog. Its cancel view only dismisses the
     * dialog; the request keeps running.
     */
    protected fun initProgressDialog() {
        progressDialog = MaterialDialog(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        val cancelView = dialogView.findViewById<TextView>(R.id.cancel)
        cancelView.setOnClickListener {
            progressDialog?.dismiss()
        }
        progressDialog!!.customView(view = dialogView)

        progressDialog!!.show()
    }

    protected fun showWarningDialog(title: String, description: String) {
        // Replaces progressDialog, so a later dismissProgressDialog closes this warning instead of
        // an earlier progress dialog.
        progressDialog = MaterialDialog(this)
                .title(text = title)
                .message(text = description)

        progressDialog!!.positiveButton (R.string.ok)
        progressDialog!!.show()
    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissing here avoids leaving a dialog attached to a destroyed activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Prefixes the credentials JSON and returns AESEncryption's result with this activity as
     * context; a null result stops the success path in onResponse.
     */
    private fun encryptCredentials(email: String, password: String): String? {
        // The credentials JSON is prefixed before encryption
        return AESEncryption.encrypt(this, "----------------" + credentialsToJSON(email, password))
    }

    private fun credentialsToJSON(email: String, password: String): String {
        val json = JSONObject()
        json.put("email", email)
        json.put("password", password)
        return json.toString()
    }

    /**
     * Terms and privacy are checked separately, so the warning lists every missing required
     * agreement; the newsletter switch is optional. Both off gives two error lines and false. With
     * terms on and privacy off, validForm becomes true and then false, giving one line.
     */
    private fun isValid(): Boolean {
        var validForm: Boolean
        var errorString = ""

        if(termsSwitch.isChecked == false) {
            errorString += getString(R.string.error_terms) + "\n"
            validForm = false
        } else {
            validForm = true
        }

        if(privacySwitch.isChecked == false) {
            errorString += getString(R.string.error_privacy) + "\n"
            validForm = false
        }

        // Any error opens a warning with an empty title and the joined error lines as its message.
        if(errorString.length > 0) {
            runOnUiThread {
                showWarningDialog("", errorString)
            }
        }

        return validForm
    }
}
