/*
 * Lets a user submit a contact email and phone number after sign-up, then closes itself once the
 * server answers. Data flows from the "userData" intent extra into the user field, then through
 * checkData and addContactsRequest. The OkHttp callback runs off the main thread and posts dialog
 * work back with runOnUiThread. The single progressDialog field holds first the spinner and later
 * any warning dialog, so the order of those posted tasks decides which dialog gets dismissed.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import com.elvotra.route220.util.isValidEmail
import com.elvotra.route220.util.key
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

class AddContactsActivity : AppCompatActivity() {

    private val TAG = "ActivationActivity"

    /**
     * Reassigned by showWarningDialog, so after an error response it refers to the warning dialog
     * rather than the spinner.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Stays null when the extra is missing or Gson fails, and addContactsRequest then sends
     * nothing.
     */
    private var user: User? = null

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with Lokalise so string resources resolve through that SDK; the !!
        // throws if Android passes a null base.
        val context = LokaliseContextWrapper.wrap(newBase!!)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_contacts)

        val json = intent.getStringExtra("userData")
        if(json != null) {
            try {
                user = Gson().fromJson(json, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initToolbar()

        // The request is sent only after the email passes checkData; the prefix and phone fields
        // are not checked.
        findViewById<MaterialButton>(R.id.send_btn).setOnClickListener {
            if(checkData()) {
                addContactsRequest()
            }
        }
    }

    /**
     * super is never called, so Back does nothing and the screen closes only through finish() in
     * the response handler.
     */
    override fun onBackPressed() {
        // no back press
        Log.d(TAG, "No Back")
    }

    private fun initToolbar() {
        // When the "toolbar" extra is absent, the toolbar keeps the title from the layout.
        toolbarTitle?.let {
            findViewById<Toolbar>(R.id.tabsToolbar).title = it
        }
    }

    private val toolbarTitle: String?
        get() = this.intent.getStringExtra("toolbar")

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Add contacts
    private fun addContactsRequest() {
        user?.let {
            try {
                initProgressDialog()

                // BODY level logs full request and response bodies; redactHeader masks only the
                // App-Token value in the logs.
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BODY
                logging.redactHeader("App-Token")

                // "language" carries Locale.getDefault().country, the region code (for example
                // "US" for en_US), not the language code.
                val json = json {
                    "language" to Locale.getDefault().country
                    "apiMethod" to "addContacts"
                    "payload" to json {
                        "contactEmail" to findViewById<EditText>(R.id.contact_email_text).text.toString()
                        "phonePrefix" to findViewById<EditText>(R.id.phone_prefix_text).text.toString()
                        "phone" to findViewById<EditText>(R.id.phone_text).text.toString()
                    }
                }

                val JSON = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(JSON)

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
                    .url("https://api.backend.example/api/v3/rest")
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    // Network failures only hide the spinner, so the user stays on this screen and
                    // can press send again.
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            dismissProgressDialog()
                        }
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Posted before any warning task from the same callback, so the spinner is
                        // dismissed before showWarningDialog replaces progressDialog.
                        runOnUiThread {
                            dismissProgressDialog()
                        }

                        // Only 200 counts as success; any other status, including other 2xx codes,
                        // goes to the MessageResponse branch.
                        if (response.code == 200) {
                            response.body?.let { responseBody ->
                                try {
                                    // Closes without reading the body, and only when a body object
                                    // is present.
                                    finish()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            response.body?.let { responseBody ->
                                val bodyString = responseBody.string()
                                try {
                                    val messageResponse = Gson().fromJson(bodyString, MessageResponse::class.java)
                                    val msg = messageResponse.message
                                    if (msg.show) {
                                        runOnUiThread {
                                            showWarningDialog(msg.title, msg.description)
                                            // Runs after showWarningDialog, so the listener
                                            // attaches to the warning dialog and the activity
                                            // finishes once the user dismisses it.
                                            progressDialog?.onDismiss { finish() }
                                        }
                                    } else {
                                        // When the server marks the message as not to be shown,
                                        // the screen closes silently, as it does on success.
                                        finish()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                })

            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun checkData(): Boolean {
        // On failure, shows a one-button dialog and returns false so no request is built.
        if(!isValidEmail(findViewById<EditText>(R.id.contact_email_text).text.toString())) {
            val dialog = MaterialDialog(this)
                .title(R.string.username)
                .message(R.string.error_valid_mail)
            dialog.positiveButton(R.string.ok)
            dialog.show()
            return false
        }

        return true
    }

    protected fun initProgressDialog() {
        progressDialog = MaterialDialog(this)

        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        // Cancel only hides the dialog; the enqueued call keeps running and its callback still
        // dismisses or finishes later.
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
        }

        progressDialog?.apply {
            customView(view = view)
            show()
        }
    }

    /**
     * Replaces the spinner reference, so a later dismissProgressDialog or onDestroy closes this
     * warning instead.
     */
    protected fun showWarningDialog(title: String, description: String) {
        progressDialog = MaterialDialog(this)
            .title(text = title)
            .message(text = description)
        progressDialog!!.positiveButton(R.string.ok)
        if (progressDialog != null) {
            progressDialog!!.show()
        }
    }

    protected fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        // Dismisses whichever dialog is current, so no dialog window outlives the activity.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }

        super.onDestroy()
    }

}
