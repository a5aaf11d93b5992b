/*
 * Middle step of adding a PNC entry, with no input of its own. It applies the selected user's
 * theme, decodes the user from the JSON "user" extra, and on the done button forwards that user to
 * the third step and finishes itself.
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
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.CustomizationType

import java.io.IOException

class PncStepTwoActivity : AppCompatActivity() {

    /**
     * Stays null when the extra is missing or malformed; goToNextPage then starts step three
     * without a user extra.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before the layout is inflated so that the overlay attributes take
        // effect.
        setCustomTheme()
        val userJson = intent.getStringExtra("user")
        try {
            if(userJson != null)
                user = Gson().fromJson(userJson, User::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setContentView(R.layout.activity_pnc_step_2)
        initToolbar()
        bindUI()
    }

    private fun bindUI(){
        getSelectedUser( this)

        findViewById<MaterialButton>(R.id.done_button).setOnClickListener {
            goToNextPage()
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
     * REORDER_TO_FRONT reuses a step-three instance already in the task, and finish removes this
     * step from the back stack.
     */
    private fun goToNextPage(){
        try {
            val intent = Intent(this, PncStepThreeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            if(user != null) intent.putExtra("user", Gson().toJson(user, User::class.java))
            startActivity(intent)
            finish()
        }catch (e : IOException){
            e.printStackTrace()
        }
    }

    /**
     * Picks one of three style overlays from the selected user's customizationType; anything else
     * keeps the base theme.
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

}
