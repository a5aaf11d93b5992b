/*
 * Collects a first name, surname and birth date, carrying a RegisterData object between screens as
 * a Gson JSON string in the "registerData" intent extra. onCreate parses that extra, reads the
 * "closeable" and "fromOnBoarding" flags and wires the buttons. Continue checks that both names
 * are non-empty, writes the three values into the object, re-serializes it and starts
 * AddressActivity before finishing. Back either just finishes during onboarding or hands the data
 * back to RegisterActivity. The date button's label holds the chosen birth date until continue
 * reads it.
 */
package com.elvotra.route220.viewcontrollers.activities.kyc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.RegisterData
import com.elvotra.route220.viewcontrollers.activities.loginregister.RegisterActivity
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PersonalDataActivity: AppCompatActivity() {
    /**
     * Stays null when the extra is missing or fails to parse; the back button and continueTo then
     * do nothing, leaving the toolbar close icon as the only way out.
     */
    private var registerData: RegisterData? = null
    private var closeable = true
    private var fromOnBoarding = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_personal_data)

        // A parse error is caught and printed, so the screen still opens with registerData left
        // null.
        val serializedRegisterData = intent.getStringExtra("registerData")
        if (serializedRegisterData != null) {
            try {
                val gson = Gson()
                registerData = gson.fromJson(serializedRegisterData, RegisterData::class.java)
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        closeable = intent.getBooleanExtra("closeable", true)

        fromOnBoarding = intent.getBooleanExtra("fromOnBoarding", false)

        // Must run after both flags are read, because initToolbar uses closeable and
        // fromOnBoarding.
        initToolbar()

        findViewById<MaterialButton>(R.id.continue_btn).setOnClickListener {
            // isValid also sets the error messages, so a failed tap shows them without moving on.
            if (isValid()) {
                continueTo()
            }
        }

        findViewById<MaterialButton>(R.id.date_picker_btn).setOnClickListener {
            openDatePicker()
        }

        findViewById<Button>(R.id.back_btn).setOnClickListener {
            if (registerData == null) return@setOnClickListener

            // During onboarding the edited values are not sent back; the activity just closes.
            if (fromOnBoarding) {
                finish()
            }
            else {
                try {
                    val gson = Gson()
                    val serialized = gson.toJson(registerData, RegisterData::class.java)

                    val intent = Intent(baseContext, RegisterActivity::class.java)

                    // REORDER_TO_FRONT brings an existing RegisterActivity in the task forward
                    // instead of stacking a new one, and the extra carries back whatever this
                    // screen holds.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("registerData", serialized)
                    startActivity(intent)
                    finish()
                }
                catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }

        // Onboarding swaps in its own description and relabels the back button as a dismiss
        // action.
        if (fromOnBoarding) {
            findViewById<TextView>(R.id.desc).text = getString(R.string.onboarding_kyc_personal_data_desc)
            findViewById<Button>(R.id.back_btn).text = getString(R.string.onboarding_kyc_dismiss_button)
        }
    }

    private fun initToolbar() {
        // toolbarTitle re-reads the "toolbar" extra on each access; without it the layout's title
        // is kept.
        if (toolbarTitle != null) {
            findViewById<Toolbar>(R.id.tabsToolbar).title = toolbarTitle
        }
        // When closeable is false, no navigation icon or click handler is set at all.
        if (closeable) {
            findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
            findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
                if (fromOnBoarding) {
                    finish()
                }
                else {
                    onBackPressed()
                }
            }
        }
    }

    private val toolbarTitle: String?
        get() = intent.getStringExtra("toolbar")

    private fun continueTo() {
        // A local copy lets the null check smart-cast, which the mutable property does not allow.
        val registerData = this.registerData
        if (registerData == null) return

        registerData.name = findViewById<EditText>(R.id.name_text).text.toString()
        registerData.surname = findViewById<EditText>(R.id.surname_text).text.toString()
        // The birth date is whatever the button shows; if no date was picked, that is its original
        // label text.
        registerData.birth = findViewById<MaterialButton>(R.id.date_picker_btn).text.toString()

        try {
            val gson = Gson()
            val serialized = gson.toJson(registerData, RegisterData::class.java)

            val intent = Intent(baseContext, AddressActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("registerData", serialized)
            // Only fromOnBoarding is forwarded; closeable and the toolbar title are not passed on.
            intent.putExtra("fromOnBoarding", fromOnBoarding)
            startActivity(intent)
            finish()
        }
        catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    private fun openDatePicker() {
        val builder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
        // Opens in typed-date entry rather than the calendar grid.
        builder.setInputMode(MaterialDatePicker.INPUT_MODE_TEXT)

        val picker = builder.build()

        picker.addOnPositiveButtonClickListener { selection: Any? ->
            val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // MaterialDatePicker hands back the selection as epoch milliseconds at UTC midnight,
            // so it is formatted in UTC to keep the picked day.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            // For example, a selection of 0L becomes "1970-01-01".
            val formattedDateTime: Any = dateFormat.format(Date((selection as Long)))
            findViewById<MaterialButton>(R.id.date_picker_btn).text = formattedDateTime.toString()
        }

        // The tag comes from the picker's toString, so each picker gets its own tag.
        picker.show(supportFragmentManager, picker.toString())
    }

    private fun isValid(): Boolean {
        // Earlier errors are cleared first, so a field that is now filled no longer shows one.
        findViewById<EditText>(R.id.name_text).error = null
        findViewById<TextInputLayout>(R.id.name_text_layout).error = null
        findViewById<EditText>(R.id.surname_text).error = null
        findViewById<TextInputLayout>(R.id.surname_text_layout).error = null

        findViewById<TextInputLayout>(R.id.name_text_layout).contentDescription = null
        findViewById<TextInputLayout>(R.id.surname_text_layout).contentDescription = null


        // Both checks always run, so name and surname can show errors together.
        var isValid = true

        // Only an empty field fails; isNullOrEmpty does not trim, so a name of just spaces passes.
        val isNameValid = !findViewById<EditText>(R.id.name_text).text?.toString().isNullOrEmpty()
        if (!isNameValid) {
            isValid = false
            findViewById<TextInputLayout>(R.id.name_text_layout).error = getString(R.string.kyc_personal_data_error_name)
            findViewById<TextInputLayout>(R.id.name_text_layout).contentDescription = getString(R.string.kyc_personal_data_error_name)
        }

        val isSurnameValid = !findViewById<EditText>(R.id.surname_text).text?.toString().isNullOrEmpty()
        if (!isSurnameValid) {
            isValid = false

            findViewById<TextInputLayout>(R.id.surname_text_layout).error = getString(R.string.kyc_personal_data_error_surname)
            findViewById<TextInputLayout>(R.id.surname_text_layout).contentDescription = getString(R.string.kyc_personal_data_error_surname)
        }

        return isValid
    }
}
