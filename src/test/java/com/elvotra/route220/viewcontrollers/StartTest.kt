/*
 * Launches the app against the standIn server and checks where start-up sends a driver. A missing
 * country, credit, profile, terms or mail confirmation each opens its own screen, and push
 * broadcasts, shared links, adverts, tabs and themes each produce the screen or dialog expected.
 * driver() registers an account on the backend, sets its wallet, mail and agreements, then logs in
 * so the app stores it. Tests that change the account afterwards check that the app reads the
 * backend's answer and not its stored copy. Waits poll with idleUntil and awaitStarted because the
 * work runs asynchronously.
 */
package com.elvotra.route220.viewcontrollers

import android.content.Intent
import com.elvotra.route220.viewcontrollers.activities.loginregister.onboarding.OnBoardingPayActivity
import com.elvotra.route220.viewcontrollers.activities.kyc.NumberActivity
import com.elvotra.route220.util.getSelectedUser
import android.net.Uri
import android.util.TypedValue
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elvotra.route220.R
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.dialogShows
import com.elvotra.route220.enums.EnumCodes
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import com.elvotra.route220.logIn
import com.elvotra.route220.standIn
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.viewcontrollers.activities.MoreActivity
import com.elvotra.route220.viewcontrollers.activities.SpalshScreenActivity
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import com.elvotra.route220.viewcontrollers.activities.kyc.PersonalDataActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.ActivationActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.CountryActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.TermsActivity
import com.elvotra.route220.viewcontrollers.activities.user.UserNoCreditActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = standIn()

    private fun driver(wallet: Double = 20.0, mailValid: Boolean = true, agreed: Boolean = true, profile: JsonObject = JsonObject()) =
        server.backend.register("marco@mail.example", "Charge2024", profile).also {
            it.wallet = wallet
            it.mailValid = mailValid
            // Agreements count as accepted once the account holds any object, even an empty one;
            // left null, they send the driver to the terms.
            if (agreed) it.agreements = JsonObject()
            // Logging in after the account is set up stores the driver as the app's selected user.
            logIn("marco@mail.example", "Charge2024")
        }

    @Test
    fun launcherShowsTheTabsAndSendsANewDriverToTheCountryScreen() {
        // No driver is registered, so start-up goes to country selection.
        val activity = launchApp()

        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavView)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("Map", "Sessions", "Itineraries", "Profiles", "Menu"),
            (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() })
        awaitStarted(activity, CountryActivity::class.java)
    }

    @Test
    fun startUpChecksSendADriverToWhatTheAccountLacks() {
        // This driver also has an empty profile, yet -4.5 of wallet sends it to the no-credit
        // screen, so credit is checked before the profile.
        driver(wallet = -4.5)
        awaitStarted(launchApp(), UserNoCreditActivity::class.java)

        // Clearing the backend accounts lets the same email register again with other settings.
        server.backend.accounts.clear()
        driver()
        // The default settings give credit, a confirmed mail and accepted terms but an empty
        // profile, so personal data is asked for.
        awaitStarted(launchApp(), PersonalDataActivity::class.java)

        server.backend.accounts.clear()
        driver(agreed = false)
        // The profile is also empty here, but the terms screen opens, so terms are checked before
        // the profile.
        awaitStarted(launchApp(), TermsActivity::class.java)

        server.backend.accounts.clear()
        driver(mailValid = false)
        // In the same way, an unconfirmed mail opens activation ahead of the empty profile.
        awaitStarted(launchApp(), ActivationActivity::class.java)
    }

    @Test
    fun theStartUpCheckReadsTheDriverJustFetchedNotTheOneStored() {
        val marco = driver()
        // since the driver was stored, the profile was completed and a card added elsewhere
        mapOf("name" to "Marco", "surname" to "Conti", "birth" to "1985-06-12", "street" to "Via Torino", "city" to "Milano",
            "postalCode" to "20123", "phone" to "3331234567").forEach { (k, v) -> marco.profile.addProperty(k, v) }
        // A favourite card is added, so the payment step has nothing left to ask.
        marco.paymentMethods += server.backend.json("favourite" to true, "name" to "Card 1111", "token" to "pm-1", "type" to "CreditCard")
        val main = launchApp()
        // Waits until the user the app stored after refreshing shows KYC as done, which only the
        // backend copy has.
        idleUntil { getSelectedUser(main)!!.isKyc == true }
        // The wait can never succeed, and runCatching absorbs how it ends, so this only gives
        // start-up about 1_000 to open any screen.
        runCatching { idleUntil(1_000) { false } }
        // Drains every activity started so far into class names, stopping at the first null.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
        // None of the onboarding screens may open, since the fetched driver has both a profile and
        // a card.
        assertTrue(opened.toString(), listOf(PersonalDataActivity::class.java, NumberActivity::class.java, OnBoardingPayActivity::class.java).none { it.name in opened })
    }

    @Test
    fun aDriverWhoseLoginNoLongerHoldsIsLoggedOut() {
        val account = driver()
        // The stored login no longer matches the backend password.
        account.password = "changedElsewhere1"
        launchApp()

        val app = RuntimeEnvironment.getApplication()
        val title = app.getString(R.string.alert_force_logout_title)
        idleUntil { dialogShows(title) }
        // The forced logout also removes the stored users, whether the list ends up null or empty.
        assertTrue(decryptAndGetUserInfo(app).isNullOrEmpty())
    }

    @Test
    fun aPushMessageShowsItsDialogAndOpensItsScreen() {
        val activity = launchApp()
        // The extras give the dialog's type, title and message; the type "service" decides which
        // screen the positive button opens.
        val message = Intent("MyData").putExtra("type", "service").putExtra("mytitle", "Maintenance").putExtra("mymsg", "Tonight")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(message)
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }

        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        val opened = awaitStarted(activity, MoreActivity::class.java)
        // The service type is passed to the opened screen as the SERVICE_INFO code.
        assertEquals(EnumCodes.SERVICE_INFO.code, opened.getStringExtra("code"))
    }

    @Test
    fun theDeviceTokenIsRegisteredForTheDriver() {
        val account = driver()
        launchApp()
        // Launching with a logged-in driver registers a device token for that account on the
        // backend.
        idleUntil { account.deviceTokens.isNotEmpty() }
    }

    @Test
    fun aSharedStationLinkOpensThatStation() {
        // The link's last path segment is station 102, which the dialog below names Milano
        // Centrale.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://platform.example/share/app/station/102"))
        launchApp(link)
        // This path is allowed up to 15_000 before failing.
        idleUntil(15_000) { dialogShows("Milano Centrale") }
    }

    @Test
    fun theSplashOpensFirstAndAnAdvertOnlyWhenTheServerShowsOne() {
        val plain = launchApp()
        awaitStarted(plain, SpalshScreenActivity::class.java)
        // The same never-true wait used as a fixed pause of up to 3_000.
        runCatching { idleUntil(3_000) { false } }
        // No started activity carries the advert toolbar extra while the backend's advert is not
        // shown.
        assertTrue(generateSequence { shadowOf(plain).nextStartedActivity }.none { it.getStringExtra("toolbar") == "Ad" })

        // Turning on show in the backend's adv data makes the next launch open the advert page.
        server.backend.data.getAsJsonObject("adv").addProperty("show", true)
        val advert = awaitStarted(launchApp(), WebViewActivity::class.java)
        assertEquals("https://platform.chargingapp.example/app/adv", advert.getStringExtra("url"))
    }

    @Test
    fun theItinerariesTabOpensTheTourPage() {
        val activity = launchApp()
        // Selecting the itineraries tab opens a web page in its own activity.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.itinerariesFragment
        val tour = awaitStarted(activity, WebViewActivity::class.java)
        assertEquals("https://travel.chargingapp.example/tour/", tour.getStringExtra("url"))
    }

    @Test
    fun aCustomerDriverSeesTheCustomerTheme() {
        // The profile's customization type decides the theme applied at launch.
        driver(profile = JsonObject().apply { addProperty("customizationType", "MOBILIZE") })
        val activity = launchApp()

        // Resolves colorPrimary from the activity's theme, so the check sees the theme actually
        // applied.
        val primary = TypedValue().also { activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }
        assertEquals(activity.getColor(R.color.private_color_mobilize), primary.data)
    }
}
