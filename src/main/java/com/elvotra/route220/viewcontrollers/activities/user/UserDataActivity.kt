/*
 * Shows the user's profile details, lets them edit name, address and contact email, and sends the
 * changes to the backend. The user arrives as JSON in the "user" extra and fills the form and a
 * Gravatar avatar in bindUI. A new phone number is chosen in NumberActivity and comes back through
 * a local broadcast, which stores it in phonePrefix and phone for the next update. The update
 * button checks the contact email, then updateUser posts a "userUpdateData" envelope with OkHttp
 * behind a dialog and reacts to the result on the UI thread. The receiver registered in onCreate
 * is unregistered in onDestroy.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.asda.bih.internal.GlideApp
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getEmailMD5Hex
import com.elvotra.route220.util.getKey
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.isValidEmail
import com.elvotra.route220.viewcontrollers.activities.kyc.NumberActivity

import kotlinx.android.synthetic.main.activity_user_data.*

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class UserDataActivity: AppCompatActivity() {

    private val TAG = "UserDetailsActivity"
    /**
     * Holds whichever dialog was shown last, from either initProgressDialog or showWarningDialog,
     * so dismissProgressDialog and onDestroy close that one.
     */
    private var progressDialog: MaterialDialog? = null
    private var user: User? = null
    /**
     * Assigned in initBroadcastReceiver during onCreate, which has to run before onDestroy reads
     * it to unregister.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Two-letter country code taken from the picker on each update tap and sent as "country".
     */
    private var code: String? = null
    /**
     * Stays null until a number broadcast arrives; org.json's put with a null value removes the
     * key, so an unchanged number is left out of the payload.
     */
    private var phonePrefix: String? = null
    private var phone: String? = null

    override fun attachBaseContext(newBase: Context?) {
        // We have to specify LokaliseContextWrapper as the ContextWrapper to use
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is applied before setContentView so the views inflated from the layout pick up
        // its attributes.
        setCustomTheme()
        setContentView(R.layout.activity_user_data)
        // The picker labels countries by name; refreshView redraws the current selection with the
        // new label generator.
        countryPicker.cpViewHelper.cpViewConfig.setViewTextGenerator {
            it.name
        }
        countryPicker.cpViewHelper.refreshView()
        countryPicker.cpViewHelper.cpDialogConfig.setShowFullScreen(true)
        // If the extra is missing or fails to parse, user stays null: bindUI shows placeholders
        // and the update button sends nothing.
        val userStr = intent.getStringExtra("user")
        userStr?.let {
            try {
                user = Gson().fromJson(userStr, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        initToolbar()
        initBroadcastReceiver()
        bindUI()
    }

    private fun bindUI() {
        user?.let {
            // The avatar is only loaded when a user was parsed, since the URL is built from its
            // email.
            val url = userImageUrl(it.email)
            GlideApp
                .with(this)
                .load(url)
                .into(userImage)
        }

        userEmail.text = user?.email?: "--"

        // With no user this reads "-- | 0".
        findViewById<TextView>(R.id.userId).text = (user?.userType?: "--") +" | "+(user?.id?: 0).toString()

        user?.let { user ->
            nameEditText.setText(user?.firstName)
            surnameEditText.setText(user?.lastName)
            streetEditText.setText(user?.address?.street)
            streetNumberEditText.setText(user?.address?.streetNumber)
            zipEditText.setText(user?.address?.postalCode)
            cityEditText.setText(user?.address?.city)
            contactEmailText.setText(user?.contactEmail)
            numberValue.text = "${user?.phonePrefix}${user?.phone}"
        }



        // The partner-code screen gets the current user as JSON; REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        codeRow.setOnClickListener {
            user?.let {
                try {
                    val userString = Gson().toJson(user, User::class.java)
                    val intent = Intent(this@UserDataActivity, UserPartnerCodeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        buttonUpdate.setOnClickListener {

            // Falls back to "IT" when the picker has no selection; it is read before validation so
            // the payload carries the current choice.
            code = countryPicker.cpViewHelper.selectedCountry.value?.alpha2 ?: "IT"
            if (checkData()) {
                updateUser()
            }
        }

        // Opens NumberActivity with an empty RegisterData and update=true; the chosen number comes
        // back through the broadcast receiver, not as an activity result.
        numberCard.setOnClickListener {
            try {
                var registerData = RegisterData()
                var registerDataString = Gson().toJson(registerData, RegisterData::class.java)
                val intent = Intent(this, NumberActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("registerData", registerDataString)
                intent.putExtra("update", true)
                startActivity(intent)

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }


    }

    private  fun initBroadcastReceiver(){
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only this action is handled; its "registerData" extra is JSON, and a parse
                // failure is printed and dropped.
                if (intent?.action == "it.route220.evway.ACTION_SEND_DATA") {
                    val registerDataString = intent.getStringExtra("registerData")
                    registerDataString?.let {
                        try {
                            val registerData = Gson().fromJson(registerDataString, RegisterData::class.java)
                            updateNumnerData(registerData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }                }
            }
        }

// Register the receiver with an intent filter for your custom action
        val intentFilter = IntentFilter("it.route220.evway.ACTION_SEND_DATA")
        // LocalBroadcastManager only delivers broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

    }



    private fun initToolbar() {
        tabsToolbar.title = resources.getString(R.string.profile_details)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        tabsToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun initProgressDialog() {
        val dialog = MaterialDialog(this)
        val customView = LayoutInflater.from(this@UserDataActivity).inflate(R.layout.custom_dialog, null)
        // Cancel only closes the dialog; the request keeps running, and its callback may still
        // finish the screen.
        customView.findViewById<TextView>(R.id.cancel).setOnClickListener { progressDialog?.dismiss() }
        dialog.customView(view = customView)
        progressDialog = dialog
        dialog.show()
    }

    private fun showWarningDialog(title: String, description: String) {
        val dialog = MaterialDialog(this@UserDataActivity).title(text = title).message(text = description)
        dialog.positiveButton(R.string.ok)
        // Stored in progressDialog so onDestroy also closes a warning that is still showing.
        progressDialog = dialog
        dialog.show()
    }

    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
        // Unregister the receiver in onDestroy to avoid memory leaks
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Gravatar keys avatars by the MD5 hex of the email; d=identicon returns a generated pattern
     * when no avatar is registered, at 200 pixels.
     */
    private fun userImageUrl(email: String): String {
        val gravatarId = getEmailMD5Hex(email)
        return "http://gravatar.com/avatar/$gravatarId.jpg?size=200&d=identicon"
    }

    private fun checkData(): Boolean {
        val contactEmail = contactEmailText.text.toString()

        //check contact email
        if (contactEmail.isNotEmpty() && !isValidEmail(contactEmail)) {
            val dialog = MaterialDialog(this).title(R.string.username).message(R.string.error_valid_mail)
            dialog.positiveButton(R.string.ok)
            dialog.show()
            return false
        }

        return true
    }

    private fun updateUser() {
        // A local copy lets the null check smart-cast even though the field is a mutable var.
        var user = this.user
        if (user != null) {
            initProgressDialog()
            val payload = JSONObject()
            try {
                payload.put("country", code)
                payload.put("firstName", nameEditText.text.toString())
                payload.put("lastName", surnameEditText.text.toString())
                payload.put("street", streetEditText.text.toString())
                payload.put("streetNumber", streetNumberEditText.text.toString())
                payload.put("city", cityEditText.text.toString())
                payload.put("postalCode", zipEditText.text.toString())
                payload.put("contactEmail", contactEmailText.text.toString())
                payload.put("phonePrefix", phonePrefix)
                payload.put("phone", phone)

            } catch (e: JSONException) {
                e.printStackTrace()
            }


            val json = JSONObject()

            try {
                // The backend expects an envelope: the device language, the method name, and the
                // form fields nested under "payload".
                json.put("language", Locale.getDefault().language)
                json.put("apiMethod", "userUpdateData")
                json.put("payload", payload)
            } catch (e: JSONException) {
                e.printStackTrace()
            }


            val JSON = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = json.toString().toRequestBody(JSON)

            // The !! throws if the user has no encoded auth key, so a parsed user must carry one.
            val authKey = user.userAuthEncoded

            // A new client is built for each update.
            val client: OkHttpClient = OkHttpClient.Builder().build()
            val request = Request.Builder()
                .addHeader("App-Token", getKey())
                .addHeader("Auth-Key", authKey!!)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .method("POST", body)
                .url("https://backend.example/api/v3/rest")
                .build()
            val call = client.newCall(request)
            // enqueue runs the request off the main thread and calls back on an OkHttp worker
            // thread, so UI work goes through runOnUiThread.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissProgressDialog()
                    }
                }

                // A successful response closes the screen; an HTTP error status keeps it open with a
                // warning, and a network failure keeps it open.
                override fun onResponse(call: Call, response: Response) {
                    // Status values are read on the worker thread before switching; for example, a
                    // 500 response shows "500 Internal Server Error" in the warning.
                    val success = response.isSuccessful
                    val status = "${response.code} ${response.message}"
                    runOnUiThread {
                        dismissProgressDialog()
                        if (success) {
                            finish()
                        } else {
                            showWarningDialog(getString(R.string.profile_details), status)
                        }
                    }
                }
            })
        }
    }

    private fun setCustomTheme(){
        val user = getSelectedUser(this)
        user?.let{
            val type = it.customizationType
            type?.let{
                if (type == CustomizationType.MOBILIZE.value){
                    this.theme.applyStyle(R.style.MobilizeAppTheme, true)
                }else if (type == CustomizationType.LEASEPLAN.value){
                    this.theme.applyStyle(R.style.LeaseplanAppTheme , true)
                }else if (type == CustomizationType.PARKINGPLUS.value){
                    this.theme.applyStyle(R.style.ParkingAppTheme , true)
                }
            }
        }
    }

    private fun recreateTheme(){
    }

    /**
     * Called from the broadcast receiver: prefix "+39" and phone "3331234567" display as
     * "+393331234567" and go into the next update payload.
     */
    private fun updateNumnerData(registerData: RegisterData) {
        phonePrefix = registerData.phonePrefix
        phone = registerData.phone
        numberValue.text = "${phonePrefix}${phone}"
    }

}
