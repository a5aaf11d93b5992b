package com.elvotra.route220.viewcontrollers.activities.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.util.refreshStoredUser
import com.elvotra.route220.util.parseRFCDate
import com.elvotra.route220.viewcontrollers.activities.user.pnc.PncStepOneActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

/**
 * The user's Plug&Charge contract: its label and validity when there is one, and the way into the
 * Plug&Charge set-up (PncStepOneActivity) when there is none.
 */
class UserPncActivity : AppCompatActivity() {
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_pnc)
        findViewById<Toolbar>(R.id.tabsToolbar).title = getString(R.string.pnc_title)
        findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.configurePnc).setOnClickListener {
            val intent = Intent(this, PncStepOneActivity::class.java)
            // An open set-up screen is brought forward instead of started a second time.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The set-up gets the user as JSON only when one is known; otherwise the extra is
            // absent.
            user?.let { intent.putExtra("user", Gson().toJson(it, User::class.java)) }
            startActivity(intent)
        }
    }

    /**
     * Shown again on every return, then once more with the user fetched and stored as the profile
     * hub does, so a contract made in the set-up appears at once.
     */
    override fun onResume() {
        super.onResume()
        // The stored selection wins over the intent's JSON, and it is read again on every return,
        // so a user switched elsewhere shows here.
        user = getSelectedUser(this) ?: intent.getStringExtra("user")?.let { Gson().fromJson(it, User::class.java) }
        show()
        // Without a user there is nothing to fetch, and the screen stays as show() drew it: no
        // contract and the set-up button.
        refreshStoredUser(this, user ?: return) { fresh ->
            user = fresh
            show()
        }
    }

    private fun show() {
        // A null user or a null hasPnc counts as no contract.
        val hasPnc = user?.hasPnc == true
        findViewById<TextView>(R.id.pncLabel).text = if (hasPnc) user?.pncLabel else getString(R.string.no_pnc_contract)
        findViewById<TextView>(R.id.pncValidity).text =
            if (hasPnc) "${parseRFCDate(user?.pncValidityFrom) ?: "--"} - ${parseRFCDate(user?.pncValidityTo) ?: "--"}" else ""
        findViewById<MaterialButton>(R.id.configurePnc).visibility = if (hasPnc) View.GONE else View.VISIBLE
    }
}
