/*
 * Shows the closing screen of the autocharge flow. onCreate applies a per-user theme overlay,
 * inflates the layout, and wires the toolbar and the done button. Both the close icon and the done
 * button simply finish the activity.
 */
package com.elvotra.route220.viewcontrollers.activities.user.autocharge

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.elvotra.route220.R
import com.elvotra.route220.util.CustomizationType
import com.elvotra.route220.util.getSelectedUser

class AutochargeStepEndActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The overlay must be applied before setContentView so that the inflated views resolve
        // their attributes from the customized theme.
        setCustomTheme()
        setContentView(R.layout.activity_autocharge_step_end)
        initToolbar()
        bindUI()
    }


    private fun bindUI() {
        val user = this.getSelectedUser()

        this.findViewById<MaterialButton>(R.id.done_button).setOnClickListener {
            goToNextPage()
        }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.autocharge_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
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
     * applyStyle with force=true overrides attributes already set in the activity theme. A null
     * user, or a customizationType matching none of the three branches, leaves the manifest theme
     * unchanged.
     */
    private fun setCustomTheme() {
        val user = this.getSelectedUser()
        when (user?.customizationType) {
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
