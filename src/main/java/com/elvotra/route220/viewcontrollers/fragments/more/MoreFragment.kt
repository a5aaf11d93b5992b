/*
 * Builds the Menu list at run time, one tappable row per EnumCodes value, and sends each tap
 * through open by that value. A row's label is the value's code string, and that same string is
 * passed on to the screen the row opens.
 */
package com.elvotra.route220.viewcontrollers.fragments.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elvotra.route220.R
import com.elvotra.route220.enums.EnumCodes
import com.elvotra.route220.viewcontrollers.activities.MoreActivity
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import com.elvotra.route220.viewcontrollers.fragments.more.settings.SettingsFragment

/**
 * The Menu tab: one row for each of the app's other screens. Service info and credits open in
 * MoreActivity, settings over the tabs, the tutorial and the terms as web pages.
 */
class MoreFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rows = view.findViewById<LinearLayout>(R.id.moreList)
        // Rows follow the enum's declaration order; a new enum value adds a row and needs its own
        // branch in open.
        for (code in EnumCodes.values()) {
            val row = layoutInflater.inflate(R.layout.more_row, rows, false) as TextView
            row.text = code.code
            row.setOnClickListener { open(code) }
            rows.addView(row)
        }
    }

    private fun open(code: EnumCodes) {
        when (code) {
            // These two open the same MoreActivity and differ only in the "code" extra they carry.
            EnumCodes.SERVICE_INFO, EnumCodes.CREDITS ->
                startActivity(Intent(requireContext(), MoreActivity::class.java).putExtra("code", code.code))
            // Settings opens as a fragment in R.id.rootHost instead of as a new activity.
            EnumCodes.SETTINGS -> addFragment(R.id.rootHost, SettingsFragment())
            EnumCodes.TUTORIAL -> launchWebActivity(TUTORIAL_URL, code.code)
            EnumCodes.TERMS -> launchWebActivity(getString(R.string.agreements_row_terms_pdf), code.code)
        }
    }

    private companion object {
        const val TUTORIAL_URL = "https://evcharge.example/tutorial-fleet/"
    }
}
