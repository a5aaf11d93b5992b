package com.elvotra.route220.viewcontrollers

import android.view.View
import com.elvotra.route220.R
import com.elvotra.route220.launchApp
import com.elvotra.route220.standIn
import com.elvotra.route220.viewcontrollers.activities.loginregister.CountryActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = standIn()

    @Test
    fun launcherShowsTheTabsAndSendsANewDriverToTheCountryScreen() {
        val activity = launchApp()

        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavView)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("Map", "Active sessions", "Itineraries", "Profiles", "Menu"),
            (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CountryActivity::class.java.name, next.component!!.className)
    }
}
