/*
 * Runs the account-activation screen. It rebuilds a User from a JSON intent extra and posts an
 * activation request each time the screen starts. It also lets the person resend that request or
 * ask whether the address is now validated. Both requests go through OkHttp's async callback,
 * which hops back to the UI thread to close the progress dialog. If the server's MessageResponse
 * asks for it, that callback also shows a warning. A validation reply of 200 saves the user and
 * closes the screen, and that is the only exit because back is ignored. The progress and warning
 * dialogs share one progressDialog slot.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.hitanshudhawan.jsondsl.json
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.encryptStoreUserInfo
import com.elvotra.route220.util.key
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class ActivationActivity : AppCompatActivity(), KodeinAware {

    /**
     * Holds whichever dialog was created last, progress or warning, so dismissProgressDialog and
     * onDestroy close only that one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null when the extra is missing or fails to parse, and then both request methods skip
     * everything, so the buttons and onStart send nothing.
     */
    private var user:User? = null
    private val TAG = "ActivationActivity"
    override val kodein: Kodein by closestKodein()

    override fun attachBaseContext(newBase: Context?) {
        // The !! throws if the framework passes null, and wrapping routes resource lookups through
        // the Lokalise context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        // The extra is expected to hold User JSON, and any parse exception is only printed,
        // leaving user null.
        val data = intent.getStringExtra("userData")
        data?.let{
            try{
                user = Gson().fromJson(it, User::class.java)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        // Sets the title from the "toolbar" extra, and when that extra is absent the layout's own
        // title stays.
        initToolbar()
        findViewById<MaterialButton>(R.id.check_btn).setOnClickListener {
            checkActivationLink()
        }
        findViewById<Button>(R.id.resend_btn).setOnClickListener {
            userSendActivation()
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart fires every time the activity becomes visible, so coming back from another app
        // sends another activation request on top of the resend button.
        userSendActivation()
    }

    // Back navigation is disabled until the account is activated
    override fun onBackPressed() {
        Log.d(TAG, "No Back")
    }

    private fun initToolbar() {
        toolbarTitle?.let{
            findViewById<Toolbar>(R.id.tabsToolbar).title = it
        }
    }

    /**
     * A getter, so the intent extra is read again on each access rather than cached.
     */
    private val toolbarTitle get() = intent.getStringExtra("toolbar")

    /**
     * Asks the server whether the address is validated, and only an HTTP 200 is taken as success.
     */
    private fun checkActivationLink() {
        user?.let{user ->
            try {
                initProgressDialog()

                val logging = HttpLoggingInterceptor()
                // BODY level logs full request and response bodies, including the email, while
                // redactHeader masks the App-Token value in those logs.
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                logging.redactHeader("App-Token")
                // "language" carries the default locale's country code, so en_US sends "US" rather
                // than "en".
                val parameters = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "userCheckMailValidation"
                    "payload" to json {
                        "email" to user.email
                    }
                }

                val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
                val body: RequestBody = parameters.toString().toRequestBody(JSON)

                // Builds a fresh client per call with 40 s read and write timeouts, leaving the
                // connect timeout at OkHttp's default.
                val client = OkHttpClient.Builder().addInterceptor(logging)
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .writeTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()
                val request = Request.Builder()
                    .method("POST", body)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://platform.service-host.example/api/v3/rest")
                    .build()
                // enqueue returns immediately, and these callbacks run on an OkHttp background
                // thread, hence the runOnUiThread wrapping around dialog work.
                client.newCall(request).enqueue(object: Callback{
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                        // Only exactly 200 counts, so any other status, including other 2xx codes,
                        // falls through to message parsing.
                        if (response.code == 200) {
                            response.body?.let {
                                try {
                                    // Serializes the locally held user and passes it to
                                    // encryptStoreUserInfo, so nothing from the response body is
                                    // used here.
                                    val userData = Gson().toJson(user)
                                    encryptStoreUserInfo(baseContext, userData)
                                    // Closing the activity is the only way out of this screen,
                                    // since onBackPressed does nothing.
                                    finish()

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }else{
                            response.body?.let { body ->
                                val responseBody = body.string()
                                try {
                                    // A JsonSyntaxException from malformed JSON is caught here
                                    // alongside IOException.
                                    Gson().fromJson(responseBody, MessageResponse::class.java)?.let{
                                        val responseMessage = it.message
                                        // A non-200 reply whose message has show false produces no
                                        // visible feedback, only a closed progress dialog.
                                        if(responseMessage.show){
                                            runOnUiThread{
                                                showWarningDialog(responseMessage.title, responseMessage.description)
                                            }
                                        }
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } catch (e: JsonParseException) {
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
     * Sends the same request shape with apiMethod userSendActivation, and any reply body, whatever
     * its status code, is parsed as a MessageResponse.
     */
    private fun userSendActivation() {
        user?.let { user ->
            try {
                initProgressDialog()

                val logging = HttpLoggingInterceptor()
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                logging.redactHeader("App-Token")
                val parameters = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "userSendActivation"
                    "payload" to json {
                        "email" to user.email
                    }
                }

                val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
                val body: RequestBody = parameters.toString().toRequestBody(JSON)

                val client = OkHttpClient.Builder().addInterceptor(logging)
                    .readTimeout(40000, TimeUnit.MILLISECONDS)
                    .writeTimeout(40000, TimeUnit.MILLISECONDS)
                    .build()
                val request = Request.Builder()
                    .method("POST", body)
                    .addHeader("App-Token", key)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .url("https://platform.service-host.example/api/v3/rest")
                    .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                        response.body?.let { body ->
                            val responseBody = body.string()
                            try {
                                Gson().fromJson(responseBody, MessageResponse::class.java)?.let{
                                    val responseMessage = it.message
                                    if(responseMessage.show){
                                        runOnUiThread{
                                            showWarningDialog(responseMessage.title, responseMessage.description)
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JsonParseException) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    protected fun initProgressDialog() {

        // A new dialog is built on every call and replaces the previous reference in
        // progressDialog.
        MaterialDialog(this).let{
            val customView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
            val cancelBtn = customView.findViewById<TextView>(R.id.cancel)
            // Cancel only closes the dialog, while the HTTP call keeps running and its callback
            // still fires afterwards.
            cancelBtn.setOnClickListener {
                progressDialog?.dismiss()
            }
            it.customView(view = customView)
            progressDialog = it
        }
        progressDialog?.show()
    }

    protected fun showWarningDialog(title:String, description:String) {
       val dialog=  MaterialDialog(this).title(text = title).message(text = description)
        dialog.positiveButton(R.string.ok)
        // Storing the warning in progressDialog means a later dismissProgressDialog, for example
        // from another request's callback, or onDestroy closes the warning instead.
        progressDialog = dialog
        progressDialog?.show()
    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps a still-showing dialog from outliving its
        // activity's window.
        progressDialog?.dismiss()
        super.onDestroy()
    }
}
