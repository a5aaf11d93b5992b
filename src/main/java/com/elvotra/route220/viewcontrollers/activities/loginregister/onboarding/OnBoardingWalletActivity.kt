/*
 * Runs the last onboarding step, offering to open the user's wallet. It decodes the user from the
 * "user" extra and reuses the pay step's layout, so it has the same add and skip buttons. Add
 * re-serializes the user and hands it to UserWalletActivity before finishing. Skip simply
 * finishes. The toolbar close icon goes through the normal back handling.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserWalletActivity

import java.io.IOException

class OnBoardingWalletActivity : AppCompatActivity() {

    private val TAG = "OnBoardingWalletActivity"

    /** The user the pay step hands on under "user". */
    var user: User? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pay layout is reused, so the add_button, skip_button and tabsToolbar ids below
        // resolve against activity_on_boarding_pay.
        setContentView(R.layout.activity_on_boarding_pay)
        intent.getStringExtra("user")?.let { user = Gson().fromJson(it, User::class.java) }

        initToolbar()

        // The user goes on as JSON under the same "user" key. REORDER_TO_FRONT reuses an existing
        // wallet activity, and finish removes this step from the back stack.
        findViewById<MaterialButton>(R.id.add_button).setOnClickListener {
            try {
                val str: String = Gson().toJson(user, User::class.java)
                startActivity(
                    Intent(this, UserWalletActivity::class.java).apply {
                        this.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        this.putExtra("user", str)
                    }
                )
                finish()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        findViewById<Button>(R.id.skip_button).setOnClickListener {
            finish()
        }
    }

    private fun initToolbar() {
        getToolbarTitle()?.let {
            findViewById<Toolbar>(R.id.tabsToolbar).title = it
        }
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            // Unlike the pay step, close does not look at credit. It goes through back handling.
            onBackPressed()
        }
    }

    private fun getToolbarTitle(): String? {
        return intent.getStringExtra("toolbar")
    }
}
