/*
 * Shows a terms page whose heading and body text come from the launching intent's "title" and
 * "desc" extras, with an optional "toolbar" extra as the title. Both the close icon and the back
 * button leave the screen.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister.mps

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R

import kotlinx.android.synthetic.main.activity_mps_terms.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class TermsDetailsMpsActivity : AppCompatActivity(), KodeinAware {

    /**
     * Resolved from the nearest Kodein container; nothing in this activity retrieves a dependency
     * from it.
     */
    override val kodein by closestKodein()

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mps_terms)

        // A missing extra yields null, which leaves the matching TextView empty.
        val title = intent.getStringExtra("title")
        val description = intent.getStringExtra("desc")

        initToolbar()

        subtitle.text = title
        desc.text = description

        go_back_button.setOnClickListener {
            finish()
        }

    }

    private fun initToolbar() {
        if (toolbarTitle != null) tabsToolbar.title = toolbarTitle
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24)
        tabsToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private val toolbarTitle: String?
        get() {
            return intent.getStringExtra("toolbar")
        }

}
