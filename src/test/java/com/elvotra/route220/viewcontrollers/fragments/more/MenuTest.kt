/*
 * Checks, under Robolectric, the screens reached from the app's Menu tab and a service push
 * message. fromTheMenu launches the app, switches the bottom navigation to the Menu destination,
 * waits until menuRow finds a TextView with the wanted title in moreList and clicks it; next then
 * yields the screen that click started. The theme test changes process-wide state, AppCompat's
 * default night mode and its static set of activity delegates, and resets both at its end so later
 * tests in the same JVM start from the system mode.
 */
package com.elvotra.route220.viewcontrollers.fragments.more

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.elvotra.route220.viewcontrollers.activities.user.AmenitiesActivity
import org.robolectric.Robolectric
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elvotra.route220.R
import com.elvotra.route220.tap
import com.elvotra.route220.dialogShows
import com.elvotra.route220.dialogShowing
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import com.elvotra.route220.next
import com.elvotra.route220.shownTexts
import com.elvotra.route220.util.getStringFromPref
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.MoreActivity
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import com.elvotra.route220.viewcontrollers.fragments.map.DriverScreens
import com.elvotra.route220.viewcontrollers.fragments.more.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest : DriverScreens() {

    /** The Menu tab of the app just started, and its row [title] tapped. */
    private fun fromTheMenu(title: String): MainActivity {
        val main = launchApp()
        main.markerIds()
        // Setting selectedItemId switches the tab as a tap on it would.
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.moreFragment
        // The rows appear only once the Menu tab's view exists, so they are waited for.
        idleUntil { main.menuRow(title) != null }
        main.menuRow(title)!!.performClick()
        return main
    }

    /** The Menu tab's row [title], once it is listed. */
    private fun MainActivity.menuRow(title: String): TextView? = findViewById<LinearLayout?>(R.id.moreList)?.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.firstOrNull { it.text == title }
    }

    @Test
    fun serviceInfoListsTheServersNewsAndCreditsNameTheVersion() {
        driver()
        val main = fromTheMenu("Service Info")
        val info = next(main, MoreActivity::class.java)
        val list = info.findViewById<RecyclerView>(R.id.serviceInfoRecyclerView)
        // Waiting for the second row's holder means at least two rows are bound.
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        // The first row is a news item from the service list.
        assertTrue("Milano Navigli offline" in shownTexts(list.findViewHolderForAdapterPosition(0)!!.itemView))

        // The Menu tab is still under the new screen, so its Credits row can be clicked on main.
        main.menuRow("Credits")!!.performClick()
        val credits = next(main, MoreActivity::class.java)
        // The version text starts with the app's name.
        assertTrue(credits.findViewById<TextView>(R.id.creditsVersion).text.startsWith(main.getString(R.string.app_name)))
    }

    @Test
    fun aServicePushMessageOpensServiceInfo() {
        driver()
        val main = launchApp()
        // A local broadcast with action "MyData" carrying type "service", a title and a message;
        // the app shows the message in a dialog.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("MyData").putExtra("type", "service").putExtra("mytitle", "News").putExtra("mymsg", "service"))
        idleUntil { dialogShows("service") }
        (dialogShowing("service") as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        next(main, MoreActivity::class.java).findViewById<View>(R.id.serviceInfoRecyclerView)
    }

    /** AppCompat keeps every screen of this JVM, earlier tests' too, and would recreate them all on a change of theme. */
    private fun forgetScreens() =
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    @Test
    fun theChosenThemeIsSavedAndAppliedAndTheSearchHistoryCleared() {
        driver()
        val main = fromTheMenu("Settings")
        // One place put in the autocomplete history, so the clear later has something to remove.
        PlaceAutocomplete.addToHistory(main, CarmenFeature.fromJson("""{"type":"Feature","id":"place.1","place_name":"Verona","center":[10.99,45.44],"properties":{}}"""))
        var settings: SettingsFragment? = null
        // Waits until the SettingsFragment is attached and its view created; settings keeps that
        // fragment.
        idleUntil { main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().firstOrNull()?.takeIf { it.view != null }.also { settings = it } != null }
        val view = settings!!.requireView()
        // Must run before the theme tap, the change that would recreate the screens.
        forgetScreens()
        tap(view, "Dark")
        // The choice is saved under "theme".
        assertEquals("dark_theme", getStringFromPref(main, "theme"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // a screen opened now has the night colours
        val night = Robolectric.buildActivity(AmenitiesActivity::class.java).setup().get()
        // colorBackground resolves to its night value there.
        assertEquals(0xFF121212.toInt(), ContextCompat.getColor(night, R.color.colorBackground))
        tap(view, "Clear search history")
        // The history is empty after the clear.
        assertTrue(PlaceAutocomplete.recentHistory(main).isEmpty())

        // With the mode reset, a new launch must set night mode again from the saved choice: it is
        // applied at start, not only on the tap.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        launchApp()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Cleanup, so later tests in this JVM neither recreate these screens nor inherit dark
        // mode.
        forgetScreens()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun theTutorialOpensAsAWebPageWithItsTitle() {
        driver()
        val main = fromTheMenu("Tutorial")
        val page = next(main, WebViewActivity::class.java)
        assertEquals("Tutorial", page.findViewById<androidx.appcompat.widget.Toolbar>(R.id.tabsToolbar).title.toString())
        // Robolectric's WebView shadow records the last URL passed to loadUrl; the page must have
        // loaded the tutorial address.
        assertEquals("https://evcharge.example/tutorial-fleet/", org.robolectric.Shadows.shadowOf(page.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }
}
