/*
 * Third screen of the autocharge flow. It themes itself from the selected user's customization
 * type, reads `user` and `station` JSON extras from the launching intent, and on the done button
 * passes both on to `AutochargeStepFourActivity` before finishing. `setCustomTheme` runs before
 * `setContentView`, so the inflated layout picks up the applied style. A missing or unparsable
 * extra leaves its field null; the failure is only logged and that value is not forwarded.
 */
package com.elvotra.route220.viewcontrollers.activities.user.autocharge

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser
import java.io.IOException

class AutochargeStepThreeActivity : AppCompatActivity() {


    private var user: User? = null
    private var station: StationDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be applied before `setContentView`; applied after inflation, the views
        // already built would keep the base theme.
        setCustomTheme()

        // If parsing throws, `user` stays null and `goToNextPage` simply omits the `user` extra.
        intent.getStringExtra("user")?.let {
            try {
                user = Gson().fromJson(it, User::class.java)
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }

        intent.getStringExtra("station")?.let {
            try {
                station = Gson().fromJson(it, StationDetails::class.java)
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }

        setContentView(R.layout.activity_autocharge_step_3)

        initToolbar()
        bindUI()
    }

    private fun bindUI() {

        val user = getSelectedUser(this)

        // The done button is the only path from this screen to step four.
        findViewById<MaterialButton>(R.id.done_button).setOnClickListener {
            goToNextPage()
        }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.autocharge_title)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationIcon(
            ContextCompat.getDrawable(
                this, R.drawable.ic_baseline_close_24
            )
        )
        // The close icon finishes this screen without starting the next step or passing anything
        // on.
        findViewById<Toolbar>(R.id.tabsToolbar)!!.setNavigationOnClickListener { finish() }
    }


    private fun goToNextPage() {
        try {
            val intent = Intent(this, AutochargeStepFourActivity::class.java)
            // `REORDER_TO_FRONT` brings an existing step-four instance to the front instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The parsed objects are serialized back to JSON under the same keys, so the next step
            // reads them exactly as this screen did.
            user?.let {      val userJson = Gson().toJson(it, User::class.java)
                intent.putExtra("user", userJson)
            }
            station?.let { val stationJson = Gson().toJson(it, StationDetails::class.java)
                intent.putExtra("station", stationJson) }
            startActivity(intent)
            // Finishing removes this step from the back stack once step four is launched.
            finish()
        } catch (error: IOException) {
            error.printStackTrace()
        }
    }

    /**
     * Compares the user's customization string with three `CustomizationType` values. Passing
     * `true` lets the chosen style override attributes already set. No user, a null type or an
     * unmatched value leaves the manifest theme unchanged.
     */
    private fun setCustomTheme() {
        val user = getSelectedUser(this)
        user?.let {
            val customizationType = user.customizationType
            customizationType?.let {
                 if (it == CustomizationType.MOBILIZE.value) {
                    theme.applyStyle(R.style.MobilizeAppTheme, true)
                } else if (it == CustomizationType.LEASEPLAN.value) {
                    theme.applyStyle(R.style.LeaseplanAppTheme, true)
                } else if (it == CustomizationType.PARKINGPLUS.value) {
                    theme.applyStyle(R.style.ParkingAppTheme, true)
                }
            }

        }
    }


    private fun recreateTheme() {
    }

}
