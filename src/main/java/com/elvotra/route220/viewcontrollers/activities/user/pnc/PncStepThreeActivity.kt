/*
 * Third step of adding a PNC entry: it collects a PCID and a label, checks that both are filled
 * in, and posts them as a "pncCreate" JSON request on behalf of the user passed in as a JSON
 * "user" extra. A progress dialog covers the asynchronous OkHttp call. The response is parsed
 * twice from one string, once for an optional warning message and, on HTTP 200, once for a success
 * flag. Success opens the end step with the same user JSON and finishes this screen.
 */
package com.elvotra.route220.viewcontrollers.activities.user.pnc

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.hitanshudhawan.jsondsl.json
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.MessageResponse
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.CustomizationType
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

class PncStepThreeActivity : AppCompatActivity() {

    /**
     * Holds whichever dialog was opened last, either the progress dialog or a warning dialog, so
     * dismiss calls act on that one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Decoded from the "user" extra in onCreate; it stays null when the extra is missing or fails
     * to parse, and then addPnc does nothing.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme overlay is applied before setContentView so that the inflated layout picks up
        // its attributes.
        setCustomTheme()
        val userJson = intent.getStringExtra("user")
        try {
            // A malformed extra is printed and ignored, leaving user null.
            if(userJson != null)
                user = Gson().fromJson(userJson, User::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }



        setContentView(R.layout.activity_pnc_step_3)
        initToolbar()
        bindUI()
    }

    private fun bindUI(){
        getSelectedUser( this)

        // The raw field text is sent untrimmed; isValid only rejects zero-length text, so a single
        // space passes.
        findViewById<MaterialButton>(R.id.done_button).setOnClickListener {
            if(isValid()) addPnc(findViewById<EditText>(R.id.pcid_text).text.toString(), findViewById<EditText>(R.id.label_text).text.toString())
        }
    }

    private fun initToolbar(){
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.pnc_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Maps the selected user's customizationType to one of three style overlays, and applyStyle
     * with force true overrides attributes that are already set. A null user, a null type or an
     * unmatched type leaves the base theme unchanged.
     */
    private fun setCustomTheme() {
        val selectedUser = getSelectedUser(this)
        if (selectedUser != null) {
            val customizationType = selectedUser.customizationType
            if (customizationType != null) {
                if (customizationType == CustomizationType.MOBILIZE.value) {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                } else if (customizationType == CustomizationType.LEASEPLAN.value) {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                } else if (customizationType == CustomizationType.PARKINGPLUS.value) {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }

    private fun recreateTheme() {}

    /**
     * Both errors are cleared first, so messages from an earlier tap disappear once a field is
     * filled. Both checks always run, so when both fields are empty both errors show and false is
     * returned.
     */
    private fun isValid(): Boolean {
        var isValid = true
        findViewById<TextInputLayout>(R.id.pcid_text_layout).error = null
        findViewById<TextInputLayout>(R.id.label_text_layout).error = null
        if(findViewById<EditText>(R.id.pcid_text).text.isEmpty()){
            findViewById<TextInputLayout>(R.id.pcid_text_layout).error = getString(R.string.placeholder_pnc_pcid)
            findViewById<TextInputLayout>(R.id.pcid_text_layout).contentDescription = getString(R.string.placeholder_pnc_pcid)
            isValid = false
        }
        if(findViewById<EditText>(R.id.label_text).text.isEmpty()){
            findViewById<TextInputLayout>(R.id.label_text_layout).error = getString(R.string.placeholder_pnc_label)
            findViewById<TextInputLayout>(R.id.label_text_layout).contentDescription = getString(R.string.placeholder_pnc_label)
            isValid = false
        }
        return isValid
    }

    /**
     * The cancel view only closes the dialog; the enqueued request keeps running and its callbacks
     * still fire.
     */
    private fun initProgressDialog(){
        progressDialog = MaterialDialog(this)
        val customView =
            LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        customView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        progressDialog?.customView(view = customView)
        progressDialog?.show()
    }

    private fun showWarningDialog(warningTitle: String?, warningDetails: String?) {
        // Replaces the progressDialog reference, so a later dismissProgressDialog closes this
        // warning instead of the earlier dialog.
        progressDialog = MaterialDialog(this)
            .title(text = warningTitle)
            .message(text = warningDetails)
        progressDialog?.positiveButton(R.string.ok)
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // Closes any open dialog before the window goes away.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun addPnc(pcid : String, label : String){
        // With no user, no dialog is shown and no request is sent.
        if(user != null){
            initProgressDialog()
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS)
            // With HEADERS level the interceptor logs headers, so App-Token and Auth-Key are
            // redacted from the log output.
            logging.redactHeader("App-Token")
            logging.redactHeader("Auth-Key")
            // The body looks like {"language": country code such as "FR", "apiMethod":
            // "pncCreate", "payload": {"pcid": …, "label": …}}; it sends the country part of the
            // default locale, not its language.
            val pncRegisterRequest = json {
                "language" to Locale.getDefault().getCountry()
                "apiMethod" to "pncCreate"
                "payload" to json {
                    "pcid" to pcid
                    "label" to label
                }
            }
            val appJSON = "application/json; charset=utf-8".toMediaType()

            // Read and write time out after 40 seconds each; the connect timeout is OkHttp's
            // default.
            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(40000L, TimeUnit.MILLISECONDS)
                .writeTimeout(40000L, TimeUnit.MILLISECONDS)
                .build()
            val body = pncRegisterRequest.toString().toRequestBody(appJSON)
            // The Auth-Key header falls back to an empty value when the user has no encoded auth.
            val request = Request.Builder()
                .method("POST" , body)
                .addHeader("App-Token", key)
                .addHeader("Auth-Key", user?.userAuthEncoded ?: "")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .url("https://platform.charging.example/api/v3/rest")
                .build()
            val call = client.newCall(request)

            // Callbacks run on an OkHttp background thread, so dialog work is posted with
            // runOnUiThread.
            call.enqueue(object : Callback {
                // On a network failure the progress dialog is closed and the exception printed,
                // with no message shown.
                override fun onFailure(call: Call, e: IOException) {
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
                    // The body is read once into responseString because string() consumes the
                    // stream, and both parses below reuse it.
                    response.body?.let { responseBody ->
                        val responseString = responseBody.string()
                        // The warning check runs for any status code. A parse error or a missing
                        // message field throws, and the exception is caught and printed.
                        try {
                            val warningMessage = Gson().fromJson(
                                responseString,
                                MessageResponse::class.java
                            ).message
                            if (warningMessage.show) {
                                runOnUiThread {
                                    showWarningDialog(
                                        warningMessage.title,
                                        warningMessage.description
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Non-200 responses stop here, so at most the warning above is shown.
                        if (response.code == 200) {
                            try {
                                val successResponse = Gson().fromJson(
                                    responseString,
                                    SuccessResponse::class.java
                                )
                                // On success the user moves on; otherwise the response's own
                                // message is shown only when it exists and has show set.
                                if (successResponse.success) {
                                    goToNextPage()
                                } else {
                                    val message = successResponse.message
                                    if (message != null && message.show) {
                                        runOnUiThread {
                                            showWarningDialog(
                                                message.title,
                                                message.description
                                            )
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
     * REORDER_TO_FRONT brings an existing PncStepEndActivity in the task forward instead of
     * stacking a new one. The user is serialized back to JSON under "user" so the next step can
     * decode it the same way, and finish drops this step from the back stack.
     */
    private fun goToNextPage(){
        try {
            val intent = Intent(this, PncStepEndActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            if(user != null) intent.putExtra("user", Gson().toJson(user, User::class.java))
            startActivity(intent)
            finish()
        }catch (e : IOException){
            e.printStackTrace()
        }
    }
}
