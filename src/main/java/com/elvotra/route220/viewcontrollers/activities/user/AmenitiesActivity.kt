/*
 * Shows a prompt to buy credit, styled by the selected user's customization type, and lets the
 * user either go to the payment onboarding screen or dismiss it. Context wrapping happens first,
 * then onCreate parses an optional user extra, applies the theme overlay before inflating the
 * layout, and wires the toolbar and buttons. Both buttons end by finishing this screen.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.loginregister.onboarding.OnBoardingPayActivity
import java.io.IOException

class AmenitiesActivity : AppCompatActivity() {

    var user: User? = null

    /**
     * Wraps the base context with the Lokalise SDK so resources and strings resolved later come
     * through its wrapper; newBase is asserted non-null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "user" extra is a Gson JSON string; if it is absent or fails to parse, the field
        // keeps its previous value, null on a fresh start.
        val user = intent.getStringExtra("user")
        if (user != null) {
            try {
                this.user = Gson().fromJson(user, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The theme overlay must be applied before setContentView, or the inflated views would not
        // pick up its attributes.
        setCustomTheme()
        setContentView(R.layout.activity_amenities)
        initToolbar()
        bindUI()
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.buy_credit)
        // The close icon and navigation click make the toolbar act as a dismiss control routed
        // through the normal back handling.
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, com.elvotra.route220.R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun bindUI() {
        findViewById<MaterialButton>(R.id.recharge_button).setOnClickListener {

            val user = getSelectedUser(this)
            user?.let {
                try {
                    val json = Gson().toJson(user, User::class.java)
                    val intent = Intent(this, OnBoardingPayActivity::class.java)
                    // REORDER_TO_FRONT brings an existing payment activity in the task forward
                    // instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", json)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Runs whether or not a selected user was found, so the prompt closes even when no
            // navigation happens.
            finish()
        }

        findViewById<TextView>(R.id.not_now_button).setOnClickListener {
            finish()
        }
    }

    private fun setCustomTheme() {
        val user = getSelectedUser(this)
        user?.let {
            // applyStyle with force true overrides existing attributes; a type matching none of
            // the three values leaves the base theme unchanged.
            when (it.customizationType) {
                CustomizationType.MOBILIZE.value -> {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                }
                CustomizationType.LEASEPLAN.value -> {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                }
                CustomizationType.PARKINGPLUS.value -> {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }
        }
    }
}
