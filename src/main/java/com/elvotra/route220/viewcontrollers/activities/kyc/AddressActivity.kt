/*
 * Collects a postal address during an identity-verification flow, taking the flow's accumulated
 * registration data as a Gson-serialized RegisterData extra and passing it on. When Continue
 * passes validation, the address is copied into that object; if a phone number is already known
 * the data is posted to the REST API and the screen closes on success, otherwise the JSON moves on
 * to NumberActivity. A Mapbox place search can prefill the fields through reverse geocoding in
 * onActivityResult. One progressDialog field is shared by the request path, its callbacks and
 * onDestroy.
 */
package com.elvotra.route220.viewcontrollers.activities.kyc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.message.SuccessResponse
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.GeoCoderUtil
import com.elvotra.route220.util.LoadDataCallback
import com.elvotra.route220.util.LocationModel
import com.elvotra.route220.util.getKey
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.search.SearchActivity
import java.io.IOException
import java.util.Locale
import kotlinx.android.synthetic.main.activity_kyc_address.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class AddressActivity : AppCompatActivity() {

    /**
     * Stays null when the "registerData" extra is missing or fails to parse, and then both
     * Continue and Back do nothing.
     */
    private var registerData: RegisterData? = null
    private val AUTOCOMPLETE_REQUEST_CODE_SEARCH = 19

    private var progressDialog: MaterialDialog? = null

    /**
     * Both flags come from the launching intent; closeable defaults to true and fromOnBoarding to
     * false.
     */
    private var closeable: Boolean = true
    private var fromOnBoarding = false

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context routes string lookups through Lokalise; the !! throws if the
        // system passes a null context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_address)

        val jsonPlansData = intent.getStringExtra("registerData")

        if (jsonPlansData != null) {
            try {
                registerData = Gson().fromJson(
                        jsonPlansData,
                        RegisterData::class.java
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        closeable = intent.getBooleanExtra("closeable", true)
        fromOnBoarding = intent.getBooleanExtra("fromOnBoarding", false)

        initToolbar()

        // Only a fully valid form reaches continueTo, so the required address fields in
        // registerData are never empty when it is written.
        continue_btn.setOnClickListener {
            if (isValid()) {
                continueTo()
            }
        }

        place_autocomplete_button.setOnClickListener {
            launchSearchMapBoxFragment();
        }

        place_autocomplete_button.visibility = View.GONE

        back_btn.setOnClickListener {
            // When not in onboarding, Back reopens PersonalDataActivity with the current data, so
            // edits already stored in registerData carry back to it; in onboarding it just closes.
            val registerData2 = registerData
            if (registerData2 != null) {
                if (fromOnBoarding) {
                    finish()
                } else {
                    try {
                        val jsonPlanData: String = Gson().toJson(
                                registerData2,
                                RegisterData::class.java
                        )
                        val intent = Intent(baseContext, PersonalDataActivity::class.java)
                        // REORDER_TO_FRONT brings an existing PersonalDataActivity instance
                        // forward in the task instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        intent.putExtra("registerData", jsonPlanData)
                        startActivity(intent)
                        finish()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

        }
        // Onboarding swaps in its own description, and relabels Back as a dismiss button, which
        // matches its finish-only behaviour above.
        if (fromOnBoarding) {
            desc.text = getString(R.string.onboarding_kyc_address_desc)
            back_btn.text = getString(R.string.onboarding_kyc_dismiss_button)
        }
    }

    private fun initToolbar() {
        // The toolbar title is set only when the "toolbar" extra is present; otherwise the
        // layout's title is kept.
        getToolbarTitle()?.let {
            tabsToolbar.title = getToolbarTitle()
        }
        // A non-closeable screen gets no navigation icon or listener, leaving the Back button and
        // system back as ways out.
        if (closeable) {
            tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
            tabsToolbar.setNavigationOnClickListener {
                if (fromOnBoarding) {
                    finish()
                } else {
                    onBackPressed()
                }
            }
        }
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }

    private fun continueTo() {
        registerData?.let { registerData ->
            registerData.street = street_text.text.toString()
            registerData.streetNumber = street_number_text.text.toString()
            registerData.postalCode = postal_code_text.text.toString()
            registerData.city = city_text.text.toString()
            // The phone decides the path: with phone "+123" (length 4) the data is posted
            // directly; with a null or empty phone the length is 0 and the user continues to
            // NumberActivity to supply one.
            if ((registerData.phone?.length ?: 0) > 0) {
                userUpdateData()
            } else {
                try {
                    val jsonPlanData: String = Gson().toJson(
                            registerData,
                            RegisterData::class.java
                    )
                    val intent = Intent(baseContext, NumberActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("registerData", jsonPlanData)
                    // fromOnBoarding is forwarded so the next step can keep the same onboarding
                    // behaviour.
                    intent.putExtra("fromOnBoarding", fromOnBoarding)
                    startActivity(intent)
                    finish()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun isValid(): Boolean {
        var isValid = true

        // Errors from the previous attempt are cleared first, so a field the user has since filled
        // loses its old message.
        street_text.error = null
        street_text_layout.error = null
        street_text_layout.contentDescription = null

        postal_code_text.error = null
        postal_code_text_layout.error = null
        postal_code_text_layout.contentDescription = null

        city_text.error = null
        city_text_layout.error = null
        city_text_layout.contentDescription = null

        // Each empty field gets its own error, and the same text is set as content description so
        // accessibility services read it. Street number is not checked and may be empty.
        if ((street_text.text?.length ?: 0) <= 0) {
            isValid = false
            street_text_layout.error = getString(R.string.kyc_address_error_street)
            street_text_layout.contentDescription = getString(R.string.kyc_address_error_street)
        }
        if ((postal_code_text.text?.length ?: 0) <= 0) {
            isValid = false
            postal_code_text_layout.error = getString(R.string.kyc_address_error_postal_code)
            postal_code_text_layout.contentDescription = getString(R.string.kyc_address_error_postal_code)
        }
        if ((city_text.text?.length ?: 0) <= 0) {
            isValid = false
            city_text_layout.error = getString(R.string.kyc_address_error_city)
            city_text_layout.contentDescription = getString(R.string.kyc_address_error_city)
        }
        return isValid
    }

    /**
     * Opens SearchActivity with Mapbox place-autocomplete extras; any failure while building or
     * starting it is only logged.
     */
    private fun launchSearchMapBoxFragment() {
        try {
            val requestCode = AUTOCOMPLETE_REQUEST_CODE_SEARCH
            // Results are limited to 10 suggestions of locality and address types.
            val options = PlaceOptions.builder()
                .toolbarColor(ContextCompat.getColor(this, R.color.white))
                .statusbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .backgroundColor(ContextCompat.getColor(this, R.color.colorBackground))
                .limit(10)
                .geocodingTypes("locality", "address")
                .build(1)

            // Build an intent with that style
            val intent = Intent(this, SearchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("com.mapbox.mapboxsdk.plugins.places.accessToken",
                    resources.getString(R.string.mapbox_access_token))
            intent.putExtra("com.mapbox.mapboxsdk.plugins.places.placeOptions",
                    options)

            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled searches and other request codes are ignored, so the fields keep their
        // contents.
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == AUTOCOMPLETE_REQUEST_CODE_SEARCH)) {
            val carmenFeature: CarmenFeature = PlaceAutocomplete.getPlace(data)
            hideSoftKeyboard(this)

            // A feature without a center point triggers no geocoding and fills nothing.
            val geoPoint = carmenFeature.center()
            geoPoint?.let { point ->

                GeoCoderUtil.execute(this, point.latitude(), point.longitude(), object : LoadDataCallback<LocationModel> {
                    // A failed lookup leaves every field as it was.
                    override fun onDataNotAvailable(errorCode: Int, reasonMsg: String) {

                    }
                    override fun onDataLoaded(response: LocationModel) {
                        // The address comes as "street, number"
                        val streetSplit = response.locationAddress.split(",")

                        streetSplit.getOrNull(0)?.let { street ->
                            street_text.setText(street.trim())
                        }
                        streetSplit.getOrNull(1)?.let { street_number ->
                            street_number_text.setText(street_number.trim())
                        }
                        postal_code_text.setText(response.locationPostalCode)
                        city_text.setText(response.locationCityName)
                    }
                })
            }
        }

    }

    private fun hideSoftKeyboard(activity: AppCompatActivity?) {
        // Without a focused view there is no window token to pass, so the keyboard is left as is.
        if (activity == null || activity.currentFocus == null) {
            return
        }
        val inputMethodManager: InputMethodManager = activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
                activity.currentFocus!!.windowToken, 0
        )
    }

    private fun userUpdateData() {
        // Without a selected user the method returns before the progress dialog is shown, so
        // nothing is posted and the screen stays open.
        val user: User = getSelectedUser(this) ?: return
        initProgressDialog()
        val payload = JSONObject()
        try {
            // Null values from registerData go into the JSON object unchanged.
            payload.put("firstName", registerData?.name)
            payload.put("lastName", registerData?.surname)
            payload.put("birth", registerData?.birth)
            payload.put("street", registerData?.street)
            payload.put("streetNumber", registerData?.streetNumber)
            payload.put("city", registerData?.city)
            payload.put("postalCode", registerData?.postalCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val bodyJson = JSONObject()
        try {
            // The request carries the device locale's language code, such as "en", alongside the
            // method name and the payload.
            bodyJson.put("language", Locale.getDefault().language)
            bodyJson.put("apiMethod", "userUpdateData")
            bodyJson.put("payload", payload)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        val body: RequestBody = bodyJson.toString().toRequestBody(JSON)
        // The !! throws if the selected user has no encoded auth value.
        val USER_AUTH = user.userAuthEncoded
        val client = OkHttpClient.Builder()
                .build()

        val request = Request.Builder()
                .addHeader("App-Token", getKey())
                .addHeader("Auth-Key", USER_AUTH!!)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .method("POST", body)
                .url("https://platform.api.example/api/v3/rest")
                .build()

        // enqueue runs the call on an OkHttp background thread, so every view or lifecycle change
        // in the callbacks is posted back with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            // On a network failure the dialog is dismissed and the user stays here to retry.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissProgressDialog()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The dialog closes on any HTTP response; only a 200 whose body parses to success
                // true finishes the screen, so other codes or a false flag leave it open.
                runOnUiThread { dismissProgressDialog() }
                if (response.code == 200) {
                    response.body?.let { body ->
                        val responseBodyString: String = body.string()

                        try {
                            val gson = Gson()
                            val successResponse: SuccessResponse = gson.fromJson(
                                    responseBodyString,
                                    SuccessResponse::class.java
                            )
                            if (successResponse.success) {
                                runOnUiThread {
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

    @SuppressLint("InflateParams")
    private fun initProgressDialog() {
        // Each call assigns a new dialog to the shared field, so later dismiss calls reach only
        // the newest one.
        progressDialog = MaterialDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)

        // The dialog's cancel button closes the dialog only; the request already enqueued still
        // runs and its callbacks still fire.
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            progressDialog?.dismiss()
        }
        progressDialog?.customView(null, view)

        progressDialog?.show()
    }

    private fun showWarningDialog(title: String, description: String) {
        progressDialog = MaterialDialog(this).title(null,
                title).message(null,
                description)
        progressDialog?.positiveButton(R.string.ok)
        progressDialog?.show()
    }

    /**
     * Safe to call when no dialog was created, because of the null-safe call.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }
}
