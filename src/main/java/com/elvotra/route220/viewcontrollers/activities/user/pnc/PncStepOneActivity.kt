/*
 * First PNC step: it themes itself and shows a toolbar whose close icon ends the flow. When the
 * done button is pressed, it moves on to PncStepTwoActivity. The user arrives as a JSON string in
 * the "user" extra, is parsed with Gson, and is serialized again for the next step so it travels
 * along. Because this screen finishes itself on leaving, pressing back from step two does not
 * return here.
 */
package com.elvotra.route220.viewcontrollers.activities.user.pnc

import android.content.Intent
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
import java.io.IOException

class PncStepOneActivity : AppCompatActivity() {
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomTheme()
        // A parse error or a missing extra leaves user null, and goToNextPage then sends no "user"
        // extra onward.
        user = intent.getStringExtra("user")?.let { userString ->
            try {
                Gson().fromJson(userString, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        setContentView(R.layout.activity_pnc_step_1)
        initToolbar()
        bindUI()
    }

    private fun bindUI() {
        getSelectedUser(this)
        val doneButton = findViewById<MaterialButton>(R.id.done_button) as MaterialButton
        doneButton.setOnClickListener { goToNextPage() }
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.pnc_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        // The close icon only calls finish, so the flow is left without starting step two.
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            finish()
        }
    }

    private fun goToNextPage() {
        try {
            val intent =
                Intent(this@PncStepOneActivity, PncStepTwoActivity::class.java)
            // REORDER_TO_FRONT brings an existing PncStepTwoActivity in this task to the front
            // instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // Serialized again with Gson under the same "user" key this screen reads, so the
            // parsed User becomes its JSON string once more.
            if (user != null) intent.putExtra(
                "user",
                Gson().toJson(user, User::class.java)
            )
            startActivity(intent)
            // Finishing after startActivity removes step one from the back stack.
            finish()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun recreateTheme() {

    }

    /**
     * Applies one of three styles by customizationType before any layout is inflated; null users,
     * null types and other values keep the default theme.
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
