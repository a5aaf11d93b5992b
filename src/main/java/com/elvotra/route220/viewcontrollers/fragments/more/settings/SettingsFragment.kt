/*
 * Hosts the settings screen: it offers a button that clears the recent history of the place
 * autocomplete, and a three-tab theme picker that is shown only on newer Android versions. When a
 * theme tab is picked, the app night mode is set, a theme string is saved under the "theme"
 * preference key, and an intent with action "theme" is broadcast. On view creation, the saved
 * string is read back to preselect the matching tab. The toolbar's back arrow removes this
 * fragment from the host activity.
 */
package com.elvotra.route220.viewcontrollers.fragments.more.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.elvotra.route220.R
import com.elvotra.route220.util.getStringFromPref
import com.elvotra.route220.util.saveStringToPref
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment

private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

class SettingsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both init methods call requireView(), so they can run only after the view exists, which
        // is why they are called here and not in onCreateView.
        initToolbar()
        // Runs before the tab listener is attached below, so restoring the saved tab does not
        // reapply night mode, rewrite the preference or send a broadcast.
        initTheme()

        // The theme card is visible only on API 29 (Q) and later. Below that, it is GONE, so users
        // there cannot change the theme from this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            view.findViewById<CardView>(R.id.cardTheme).visibility = View.VISIBLE
        } else view.findViewById<CardView>(R.id.cardTheme).visibility = View.GONE

        view.findViewById<CardView>(R.id.cardClear).setOnClickListener {

            PlaceAutocomplete.clearRecentHistory(context)
        }

        view.findViewById<TabLayout>(R.id.theme_tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            // Tab positions map to modes: 0 follows the system, 1 is light and 2 is dark. For
            // example, tapping tab 2 sets MODE_NIGHT_YES, stores "dark_theme", then broadcasts. A
            // null tab or any other position does nothing.
            override fun onTabSelected(tab: TabLayout.Tab?) {

                if (tab != null) {
                    if (tab.position == 0) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        saveThemeString("auto_theme")
                        sendBroadcast()
                    }
                }

                if (tab != null) {
                    if (tab.position == 1) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        saveThemeString("light_theme")
                        sendBroadcast()
                    }
                }

                if (tab != null) {
                    if (tab.position == 2) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        saveThemeString("dark_theme")
                        sendBroadcast()
                    }
                }
            }
        })
    }

    /**
     * Reverses the listener's mapping from the stored string to a tab index. With no saved value,
     * the result is null and tab 0 is selected. Any other string matches no branch and leaves the
     * selection untouched.
     */
    private fun initTheme(){
        when (getTheme(requireContext())){
            "auto_theme" -> {
                requireView().findViewById<TabLayout>(R.id.theme_tab_layout).getTabAt(0)?.select()
            }
            "light_theme" -> {
                requireView().findViewById<TabLayout>(R.id.theme_tab_layout).getTabAt(1)?.select()
            }
            "dark_theme" -> {
                requireView().findViewById<TabLayout>(R.id.theme_tab_layout).getTabAt(2)?.select()
            }
            null -> {
                requireView().findViewById<TabLayout>(R.id.theme_tab_layout).getTabAt(0)?.select()
            }
        }
    }

    private fun initToolbar() {
        requireView().findViewById<Toolbar>(R.id.tabsToolbar).title = "Settings"
        requireView().findViewById<Toolbar>(R.id.tabsToolbar).navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)
        requireView().findViewById<Toolbar>(R.id.tabsToolbar).setNavigationOnClickListener {
            // The click can arrive after the fragment has detached. In that case it returns
            // without touching a fragment manager.
            if (context == null) return@setNavigationOnClickListener
            val mDetailsFragment: BaseFragment = this
            // Requires the host context to be an AppCompatActivity, or the cast throws. The
            // removal is committed asynchronously.
            val fm = (context as AppCompatActivity).supportFragmentManager
            fm.beginTransaction().remove(mDetailsFragment).commit()
        }
    }

    /**
     * Writes under the same "theme" key that getTheme reads. The only values written are the three
     * strings that initTheme matches.
     */
    private fun saveThemeString (theme: String) {
        val context = requireContext()
        saveStringToPref(context, "theme", theme)
    }

    private fun getTheme (context: Context): String? {
        return getStringFromPref(context, "theme")
    }

    private fun sendBroadcast (){

        // The broadcast uses the action "theme" and carries the extra "reloadTheme" set to
        // "reload". It is sent after the night mode and the preference have already changed.
        val intent = Intent("theme")
        // You can also include some extra data.
        intent.putExtra("reloadTheme", "reload")
        requireContext().sendBroadcast(intent)
    }
}
