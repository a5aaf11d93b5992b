/*
 * Shows a buy-credit screen whose button sends the user on to UserPayActivity. onCreate parses the
 * "user" extra, applies a customization theme, then inflates the layout and wires the toolbar and
 * button. The button reads the user from getSelectedUser, not from the parsed extra, passes it as
 * JSON, and closes this screen either way.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserPayActivity

import kotlinx.android.synthetic.main.activity_no_credit.*

import java.io.IOException

class UserNoCreditActivity: AppCompatActivity() {
    var user: User? = null

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or malformed extra leaves user null; the button does not depend on it.
        val userStr = intent.getStringExtra("user")
        userStr?.let {
            try {
                user = Gson().fromJson(userStr, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // The theme must be applied before setContentView so the inflated views use it.
        setCustomTheme()
        setContentView(R.layout.activity_no_credit)
        initToolbar()
        bindUI()
    }

    private fun initToolbar() {
        tabsToolbar.title = getString(R.string.buy_credit)
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        tabsToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun bindUI() {
        update_button.setOnClickListener {
            // If no user is stored, no payment screen opens, but the finish below still closes
            // this one.
            val user = getSelectedUser(this)
            if (user != null) {
                try {
                    val userString = Gson().toJson(user, User::class.java)
                    val intent = Intent(this, UserPayActivity::class.java)
                    // REORDER_TO_FRONT reuses an existing UserPayActivity instance if one is
                    // already in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("user", userString)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            finish()
        }
    }

    /**
     * Chooses an overlay style from the stored user's customizationType; no user, a null type or
     * an unmatched value keeps the default theme.
     */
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
}
