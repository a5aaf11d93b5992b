/*
 * Final PNC screen: it applies the customer theme and shows a titled toolbar with a close icon. It
 * ends the activity when either that icon or the done button is pressed. The "user" extra is
 * parsed from JSON with Gson, and a malformed or absent value leaves it null.
 */
package com.elvotra.route220.viewcontrollers.activities.user.pnc

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser

class PncStepEndActivity : AppCompatActivity() {
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Styled before setContentView so the inflated layout picks up the customer's theme
        // attributes.
        setCustomTheme()
        user = intent.getStringExtra("user")?.let { userString ->
            try {
                Gson().fromJson(userString, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        setContentView(R.layout.activity_pnc_step_end)
        initToolbar()
        bindUI()
    }

    private fun bindUI() {
        getSelectedUser(this)
        val doneButton = findViewById<MaterialButton>(R.id.done_button) as MaterialButton
        // The done button and the toolbar close icon both just finish this activity, returning to
        // whatever sits below it in the back stack.
        doneButton.setOnClickListener { goToNextPage() }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.pnc_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            finish()
        }
    }

    private fun goToNextPage() {
        finish()
    }

    private fun recreateTheme() {

    }

    /**
     * Same three-way customizationType check as ReceiptsActivity; null users, null types and
     * unmatched values keep the default theme.
     */
    private fun setCustomTheme() {
        val user = getSelectedUser(this)
        if (user != null && user.customizationType != null) {
            if (user.customizationType == CustomizationType.MOBILIZE.value)
                theme.applyStyle(R.style.MobilizeAppTheme, true)
            else if (user.customizationType == CustomizationType.LEASEPLAN.value)
                theme.applyStyle(R.style.LeaseplanAppTheme, true)
            else if (user.customizationType == CustomizationType.PARKINGPLUS.value)
                theme.applyStyle(R.style.ParkingAppTheme, true)
        }
    }
}
