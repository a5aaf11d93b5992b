/*
 * Offers a theme choice on three tabs (follow system, light, dark) and a card that clears recent
 * place search history. When the view is created, initTheme selects the tab matching the stored
 * "theme" preference before the tab listener is added, so restoring the tab neither saves nor
 * broadcasts anything. After that, picking a tab sets the app's night mode, stores the matching
 * string and sends a "theme" broadcast. The theme card is only shown on Android 10 (API 29) and
 * later.
 */
package com.elvotra.route220.viewcontrollers.fragments.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.elvotra.route220.R
import com.elvotra.route220.util.getStringFromPref
import com.elvotra.route220.util.saveStringToPref
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar()
        initTheme()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.findViewById<CardView>(R.id.cardTheme).visibility = View.VISIBLE
        }
        else {
            view.findViewById<CardView>(R.id.cardTheme).visibility = View.GONE
        }

        view.findViewById<CardView>(R.id.cardClear).setOnClickListener {
            // Clears the recent searches kept by Mapbox place autocomplete.
            PlaceAutocomplete.clearRecentHistory(context)
        }

        theme_tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // Tab positions map to modes: 0 follows the system, 1 is light, 2 is dark; every
                // change is saved and broadcast.
                if (tab?.position == 0) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

                    saveThemeString("auto_theme")
                    sendBroadcast()
                }

                if (tab?.position == 1) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    saveThemeString("light_theme")
                    sendBroadcast()
                }

                if (tab?.position == 2) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    saveThemeString("dark_theme")
                    sendBroadcast()
                }

            }

        })
    }

    // A stored value outside the three known strings matches no branch, so no tab is selected
    // here; a missing value selects tab 0.
    private fun initTheme() {
        val theme = getTheme(requireContext())
        when(theme) {
            "auto_theme" -> {
                theme_tab_layout.getTabAt(0)?.select()
            }
            "light_theme" -> {
                theme_tab_layout.getTabAt(1)?.select()
            }
            "dark_theme" -> {
                theme_tab_layout.getTabAt(2)?.select()
            }
            null -> theme_tab_layout.getTabAt(0)?.select()
        }
    }

    private fun initToolbar() {
        // This title is a fixed string rather than a string resource.
        tabsToolbar.title = "Settings"
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
        tabsToolbar.setNavigationOnClickListener { view ->
            val ctx = context ?: return@setNavigationOnClickListener
            (context as AppCompatActivity).supportFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
        }
    }

    // Written under the "theme" key, the same key getTheme reads from.
    private fun saveThemeString(themeString: String) {
        saveStringToPref(requireContext(), "theme", themeString)
    }

    private fun getTheme(context: Context): String? {
        return getStringFromPref(context, "theme")
    }

    // Sends the action "theme" with extra "reloadTheme" set to "reload", for receivers registered
    // for that action.
    private fun sendBroadcast() {
        val broadcast = Intent("theme")
        broadcast.putExtra("reloadTheme", "reload")
        requireContext().sendBroadcast(broadcast)
    }

}
