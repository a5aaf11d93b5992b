/*
 * Walks the account screens against the standIn backend: registration and its failures, onboarding
 * of missing profile parts and payment, switching and removing stored accounts, profile edits,
 * login, Google sign-in, password reset, terms and mail activation. Screens are reached either
 * from launchApp and next(), following what each screen starts, or built directly with screen()
 * and the extras those screens read. Each test then checks both what the app shows and what it
 * stored, in the backend account or in the locally stored users. PINs are taken from the backend's
 * sentPins, and setting a Pinview value submits it without a button click.
 */
package com.elvotra.route220.viewcontrollers.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import java.util.TimeZone
import android.widget.EditText
import com.elvotra.route220.R
import com.elvotra.route220.tap
import com.elvotra.route220.type
import com.elvotra.route220.rowAt
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.dialogShowing
import com.elvotra.route220.dialogShows
import com.elvotra.route220.idleUntil
import com.elvotra.route220.next
import com.elvotra.route220.profileHub
import com.elvotra.route220.launchApp
import com.elvotra.route220.logIn
import com.elvotra.route220.standIn
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.shownTexts
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.user.UserDataActivity
import android.net.Uri
import com.braintreepayments.api.BillingStandIn
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.viewcontrollers.activities.loginregister.onboarding.OnBoardingPayActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.onboarding.OnBoardingWalletActivity
import com.elvotra.route220.viewcontrollers.activities.user.AmenitiesActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserWalletActivity
import standin.Backend
import com.elvotra.route220.viewcontrollers.activities.user.UserDetailsActivity
import android.widget.TextView
import com.google.gson.Gson
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.widget.CompoundButton
import com.elvotra.route220.viewcontrollers.activities.kyc.AddressActivity
import com.elvotra.route220.viewcontrollers.activities.kyc.NumberActivity
import com.elvotra.route220.viewcontrollers.activities.kyc.NumberCheckActivity
import com.elvotra.route220.viewcontrollers.activities.kyc.PersonalDataActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.ActivationActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.AgreementsActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.CountryActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.RegisterActivity
import com.elvotra.route220.viewcontrollers.activities.search.SearchActivity
import com.goodiebag.pinview.Pinview
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.elvotra.route220.viewcontrollers.activities.loginregister.ForgotPasswordActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.LoginActivity
import com.elvotra.route220.viewcontrollers.activities.loginregister.TermsActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = standIn()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fills the email field and, only when password is non-null, the password field, then clicks
     * button; the reset flow passes null and leaves the password field alone.
     */
    private fun typeAndSend(activity: android.app.Activity, email: String, password: String?, button: Int) {
        activity.findViewById<EditText>(R.id.username_text).setText(email)
        password?.let { activity.findViewById<EditText>(R.id.password_text).setText(it) }
        activity.findViewById<View>(button).performClick()
    }

    /** The screen [screen] that [from] started, brought up. */
    private fun android.app.Activity.type(field: Int, text: String) = findViewById<EditText>(field).setText(text)

    @Test
    fun aNewDriverRegistersFromTheStartThroughEveryStep() {
        // next() follows each screen to the one it started.
        val country = next(launchApp(), CountryActivity::class.java)
        // Continue on the country screen keeps its default selection.
        country.findViewById<View>(R.id.continue_btn).performClick()

        val register = next(country, RegisterActivity::class.java)
        register.type(R.id.username_text, "luca@mail.example")
        register.type(R.id.username_repeat_text, "luca@mail.example")
        register.type(R.id.password_text, "Volt2030x")
        register.type(R.id.password_repeat_text, "Volt2030x")
        register.findViewById<View>(R.id.register_btn).performClick()

        val personal = next(register, PersonalDataActivity::class.java)
        personal.type(R.id.name_text, "Luca")
        personal.type(R.id.surname_text, "Neri")
        // the birth date typed in the picker is the one kept, also for a driver west of UTC
        val zone = TimeZone.getDefault()
        // Set only around the picker, so the dialog runs in a zone west of UTC; finally restores
        // the zone for later tests even if the picker step fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            personal.findViewById<View>(R.id.date_picker_btn).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val picker = personal.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog!!.window!!.decorView
            // The date is typed month, day, year, and the profile must hold 1990-05-17.
            type(picker, "05/17/1990")
            tap(picker, "OK")
        } finally {
            TimeZone.setDefault(zone)
        }
        personal.findViewById<View>(R.id.continue_btn).performClick()

        val address = next(personal, AddressActivity::class.java)
        address.type(R.id.street_text, "Via Roma")
        address.type(R.id.street_number_text, "3")
        address.type(R.id.postal_code_text, "20121")
        address.type(R.id.city_text, "Milano")
        address.findViewById<View>(R.id.continue_btn).performClick()

        val number = next(address, NumberActivity::class.java)
        number.type(R.id.number_text, "3331234567")
        number.findViewById<View>(R.id.continue_btn).performClick()

        val check = next(number, NumberCheckActivity::class.java)
        // The backend has sent exactly one PIN so far, so single() takes it.
        check.findViewById<Pinview>(R.id.pinView).value = server.backend.sentPins.values.single()

        val agreements = next(check, AgreementsActivity::class.java)
        agreements.findViewById<CompoundButton>(R.id.termsSwitch).isChecked = true
        agreements.findViewById<CompoundButton>(R.id.privacySwitch).isChecked = true
        // Both switches are on, unlike the failing case in the next test.
        agreements.findViewById<View>(R.id.continue_btn).performClick()

        next(agreements, ActivationActivity::class.java)
        // Registration ends on the activation screen, with the account now on the backend.
        val account = server.backend.accounts.getValue("luca@mail.example")
        assertEquals("Volt2030x", account.password)
        // The birth date kept is the typed day, not one shifted by the New York zone.
        assertEquals(listOf("Luca", "Neri", "1990-05-17", "Via Roma", "3331234567"), listOf("name", "surname", "birth", "street", "phone").map { account.profile.get(it).asString })
    }

    /**
     * Starts a screen directly with the registerData JSON and fromOnBoarding extras instead of
     * reaching it through the earlier steps.
     */
    private fun <T : android.app.Activity> screen(screen: Class<T>, registerData: String = "{}", fromOnBoarding: Boolean = false): T =
        Robolectric.buildActivity(screen, Intent(app, screen).putExtra("registerData", registerData)
            .putExtra("fromOnBoarding", fromOnBoarding)).setup().get()

    @Test
    fun registrationStopsAtAnEmailInUseAWrongPinAndUnacceptedTerms() {
        // Registered beforehand, so the registration below meets an email already in use.
        server.backend.register("giulia@mail.example", "Plug4ever")
        val register = screen(RegisterActivity::class.java)
        listOf(R.id.username_text, R.id.username_repeat_text).forEach { register.type(it, "giulia@mail.example") }
        listOf(R.id.password_text, R.id.password_repeat_text).forEach { register.type(it, "Volt2030x") }
        register.findViewById<View>(R.id.register_btn).performClick()
        idleUntil { dialogShows("Email in use") }

        // The key is prefix, space, then number, built from the same values as the registerData
        // below; the PIN typed next differs from it.
        server.backend.sentPins["+39 3331234567"] = "1234"
        val check = screen(NumberCheckActivity::class.java, """{"phonePrefix":"+39","phone":"3331234567"}""")
        check.findViewById<Pinview>(R.id.pinView).value = "4321"
        idleUntil { dialogShows("Wrong code") }

        val agreements = screen(AgreementsActivity::class.java, """{"email":"luca@mail.example","password":"Volt2030x"}""")
        agreements.findViewById<CompoundButton>(R.id.privacySwitch).isChecked = true
        agreements.findViewById<View>(R.id.continue_btn).performClick()
        // The terms error dialog text ends in a newline.
        idleUntil { dialogShows(app.getString(R.string.error_terms) + "\n") }
        // None of the three screens moved on, and no account was created.
        listOf(register, check, agreements).forEach { assertNull(shadowOf(it).nextStartedActivity) }
        assertNull(server.backend.accounts["luca@mail.example"])
    }

    @Test
    fun theAddressScreenFillsInTheAddressAtTheChosenPlace() {
        val address = screen(AddressActivity::class.java)
        address.findViewById<View>(R.id.place_autocomplete_button).performClick()
        val search = awaitStarted(address, SearchActivity::class.java)
        // The feature carries only a name and a point, in GeoJSON longitude, latitude order.
        val place = """{"type":"Feature","id":"place.1","text":"Milano","properties":{},"center":[9.1901,45.4641],
            "geometry":{"type":"Point","coordinates":[9.1901,45.4641]}}"""
        // Delivers the search result as if the user had picked that place.
        shadowOf(address).receiveResult(search, Activity.RESULT_OK, Intent().putExtra(PlaceAutocomplete.EXTRA_CARMEN_FEATURE, place))

        // Waits for the city field to fill, then reads all four fields.
        idleUntil { address.findViewById<EditText>(R.id.city_text).text.isNotEmpty() }
        // Street, number and postal code are not in the feature, so the screen obtains them for
        // that point elsewhere.
        assertEquals(listOf("Piazza del Duomo", "1", "20122", "Milano"),
            listOf(R.id.street_text, R.id.street_number_text, R.id.postal_code_text, R.id.city_text).map { address.findViewById<EditText>(it).text.toString() })
    }

    /** A driver whose profile holds all but [missing], logged in, mail confirmed, terms accepted. */
    private fun onboardingDriver(vararg missing: String): Backend.Account {
        // For example, missing "phone" and "phonePrefix" leaves the other six keys in the profile.
        val profile = JsonObject().apply {
            mapOf("name" to "Giulia", "surname" to "Bassi", "birth" to "1990-04-02", "street" to "Via Po", "city" to "Torino",
                "postalCode" to "10121", "phonePrefix" to "+39", "phone" to "3471112233").filterKeys { it !in missing }.forEach { (k, v) -> addProperty(k, v) }
        }
        // Mail is confirmed and agreements are set, so start-up goes on to the onboarding step for
        // whatever is missing.
        return server.backend.register("giulia@mail.example", "Plug4ever", profile).apply { mailValid = true; agreements = JsonObject() }
            .also { logIn("giulia@mail.example", "Plug4ever") }
    }

    @Test
    fun theOnboardingAsksForTheMissingPhoneAndSavesItToTheProfile() {
        val account = onboardingDriver("phone", "phonePrefix")

        // A missing phone sends start-up straight to the number screen.
        val number = next(launchApp(), NumberActivity::class.java)
        number.type(R.id.number_text, "3471112233")
        number.findViewById<View>(R.id.continue_btn).performClick()
        val check = next(number, NumberCheckActivity::class.java)
        check.findViewById<Pinview>(R.id.pinView).value = server.backend.sentPins.values.single()

        // Reached during onboarding, the check screen finishes instead of moving on.
        idleUntil { check.isFinishing }
        assertEquals("3471112233", account.profile.get("phone").asString)
        // Saving the phone keeps the other profile fields.
        assertEquals("Giulia", account.profile.get("name").asString)
    }

    @Test
    fun aDriverSwitchesStoredAccountsLogsOneOutAndDeletesTheOther() {
        // Each login stores one more user locally, three in all.
        for ((email, password) in listOf("giulia@mail.example" to "Plug4ever", "marco@mail.example" to "Charge2024", "saul@mail.example" to "Saul2024")) {
            server.backend.register(email, password).apply { mailValid = true; agreements = JsonObject() }
            logIn(email, password)
        }
        // Each call launches a fresh app instance on the profiles tab.
        fun profiles() = launchApp().apply { findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.profilesFragment }
        fun MainActivity.row(email: String): View {
            val shown = { findViewById<RecyclerView?>(R.id.usersRecyclerView) }
            // Waits until the list shows one row per stored user.
            idleUntil { shown()?.adapter?.itemCount == decryptAndGetUserInfo(app)!!.size }
            val list = shown()!!
            // Scrolls to each position so its row is bound before rowAt reads it, and takes the
            // first row whose texts contain the email; first throws if none does.
            return rowAt(list, (0 until list.adapter!!.itemCount).first { list.scrollToPosition(it); email in shownTexts(rowAt(list, it)) })
        }
        // The stored users as pairs of email and whether each is selected.
        fun stored() = decryptAndGetUserInfo(app)!!.map { it.email to it.isSelectedUser }.toSet()
        fun MainActivity.logOut(email: String) {
            row(email).findViewById<View>(R.id.profileCard).performClick()
            // Counted before the page opens, so the wait below sees the reload that the page
            // makes.
            val reloads = server.requests.count { it.endsWith("getUserDetail") }
            val page = next(this, UserDetailsActivity::class.java)
            // the profile screen reloads the driver on resume and stores the answer; a driver reads it before logging out
            idleUntil { server.requests.count { it.endsWith("getUserDetail") } > reloads }
            // Gives the stored answer up to 1_000 to land before logging out.
            runCatching { idleUntil(1_000) { false } }
            page.tap("Log out")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Logging out finishes the details page.
            idleUntil { page.isFinishing }
        }

        val main = profiles()
        // "Use" on a row makes that stored user the selected one.
        tap(main.row("saul@mail.example"), "Use")
        assertEquals("saul@mail.example", getSelectedUser(app)!!.email)
        // an account not in use logs out: the one in use stays the only one in use
        main.logOut("marco@mail.example")
        // Logging out an account not in use leaves the other two stored, with the selection
        // unchanged.
        assertEquals(setOf("giulia@mail.example" to false, "saul@mail.example" to true), stored())
        // the account in use logs out: the first one stored is used
        profiles().logOut("saul@mail.example")
        // Logging out the account in use selects the first account stored, which is the only one
        // left.
        assertEquals(setOf("giulia@mail.example" to true), stored())

        val again = profiles()
        again.row("giulia@mail.example").findViewById<View>(R.id.profileCard).performClick()
        val giulia = next(again, UserDetailsActivity::class.java)
        giulia.tap("Delete account")
        val confirm = ShadowDialog.getLatestDialog()
        // The word delete is typed into the confirm dialog before confirming.
        confirm.findViewById<EditText>(R.id.deleteEditText).setText("delete")
        confirm.findViewById<View>(R.id.confirmBtn).performClick()
        idleUntil { giulia.isFinishing }
        // Deleting removes the last stored user locally and the account from the backend; the two
        // logged-out accounts stay on the backend.
        assertTrue(decryptAndGetUserInfo(app)!!.isEmpty())
        assertEquals(setOf("marco@mail.example", "saul@mail.example"), server.backend.accounts.keys)
    }

    @Test
    fun theOnboardingAddsAPaymentMethodOnlyOnceTheDriverPaysThenOffersTheWallet() {
        val account = onboardingDriver()
        val pay = next(launchApp(), OnBoardingPayActivity::class.java)
        pay.findViewById<View>(R.id.add_button).performClick()
        // With no payment queued, the drop-in ends as cancelled, shown in a dialog, and no method
        // is added.
        idleUntil { dialogShows("User canceled DropIn.") }
        assertTrue(account.paymentMethods.isEmpty())

        // Queues the nonce that the next drop-in returns.
        BillingStandIn.setNextPayment("nonce-visa-1111")
        pay.findViewById<View>(R.id.add_button).performClick()
        val wallet = next(pay, OnBoardingWalletActivity::class.java)
        // Adding a method moves on to the wallet step, with exactly one method on the account.
        assertEquals(1, account.paymentMethods.size)

        wallet.findViewById<View>(R.id.add_button).performClick()
        val opened = awaitStarted(wallet, UserWalletActivity::class.java)
        // The wallet screen receives the user as JSON in the user extra.
        assertEquals("giulia@mail.example", Gson().fromJson(opened.getStringExtra("user"), User::class.java).email)
    }

    @Test
    fun aDriverWithoutPaymentMethodIsOfferedTheRechargeInsteadOfTheRoute() {
        // This driver has no payment methods.
        onboardingDriver()
        val main = launchApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://platform.example/share/app/station/102")))
        idleUntil(15_000) { dialogShows("Milano Centrale") }
        // Clicks the route part of the station dialog.
        dialogShowing("Milano Centrale").findViewById<View>(R.id.routeContainer).performClick()

        val amenities = next(main, AmenitiesActivity::class.java)
        // Without a payment method the amenities screen offers Recharge, which leads to payment
        // onboarding.
        amenities.tap("Recharge")
        awaitStarted(amenities, OnBoardingPayActivity::class.java)
    }

    @Test
    fun aDriverChangesNameAndPhoneInTheUserDataAndKeepsTheRest() {
        val account = server.backend.register("giulia@mail.example", "Plug4ever", JsonObject().apply {
            // contactEmail is set so the test can check that it is kept.
            addProperty("name", "Giulia"); addProperty("contactEmail", "giulia.studio@mail.example") })
        logIn("giulia@mail.example", "Plug4ever")
        val details = profileHub()
        details.tap("Personal data")
        val data = next(details, UserDataActivity::class.java)
        data.type(R.id.nameEditText, "Giuliana")

        data.tap("Change phone number")
        val number = next(data, NumberActivity::class.java)
        number.type(R.id.number_text, "3479998877")
        number.findViewById<View>(R.id.continue_btn).performClick()
        val check = next(number, NumberCheckActivity::class.java)
        check.findViewById<Pinview>(R.id.pinView).value = server.backend.sentPins.values.single()
        // The check screen finishes and returns to the user data screen, which now shows the new
        // number.
        idleUntil { check.isFinishing }
        assertTrue("3479998877" in data.findViewById<TextView>(R.id.numberValue).text)

        // Save writes the edits to the backend profile and finishes the screen.
        data.tap("Save")
        idleUntil { data.isFinishing }
        // the country, picked by nobody here, stays the app's default rather than the device's
        assertEquals(listOf("Giuliana", "3479998877", "giulia.studio@mail.example", "IT"), listOf("name", "phone", "contactEmail", "countryCode").map { account.profile.get(it).asString })
    }

    @Test
    fun logInKeepsTheDriverOnlyForTheRightPassword() {
        server.backend.register("giulia@mail.example", "Plug4ever")

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The password differs only in the case of its first letter, and the login fails.
        typeAndSend(login, "giulia@mail.example", "plug4ever", R.id.login_btn)
        idleUntil { dialogShows("Login failed") }
        // The safe call with firstOrNull passes whether the store is null or empty.
        assertNull(decryptAndGetUserInfo(app)?.firstOrNull())

        typeAndSend(login, "giulia@mail.example", "Plug4ever", R.id.login_btn)
        idleUntil { login.isFinishing }
        val stored = decryptAndGetUserInfo(app)!!.single()
        assertEquals("giulia@mail.example", stored.email)
        // The logged-in user is stored as the selected one.
        assertTrue(stored.isSelectedUser)
    }

    @Test
    fun theGoogleLogInOpensGoogleSignInAndReportsItsAnswer() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.google_btn).performClick()
        var signIn: Intent? = null
        // Polls until the sign-in intent started for a result appears.
        idleUntil { signIn = shadowOf(login).peekNextStartedActivityForResult()?.intent; signIn != null }
        // Answers with a cancelled result that carries no data.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null)
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("SignIn failed") == true }
        // Nothing was ever stored, so the list is null rather than empty.
        assertNull(decryptAndGetUserInfo(app))
    }

    @Test
    fun forgotPasswordSendsTheLinkForAKnownEmailOnly() {
        server.backend.register("giulia@mail.example", "Plug4ever")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgot_btn).performClick()
        // Built from the intent the login screen started, so the reset screen gets the extras that
        // login passed.
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java,
            awaitStarted(login, ForgotPasswordActivity::class.java)).setup().get()

        typeAndSend(forgot, "nobody@mail.example", null, R.id.send_btn)
        idleUntil { dialogShows("Unknown email") }
        // An unknown email sends no reset mail.
        assertTrue(server.backend.resetMails.isEmpty())

        typeAndSend(forgot, "giulia@mail.example", null, R.id.send_btn)
        idleUntil { dialogShows("Check your email") }
        // Exactly one reset mail is counted for the known email.
        assertEquals(1, server.backend.resetMails["giulia@mail.example"])
    }

    @Test
    fun aDriverAcceptsTheNewTermsFromTheStartUpCheck() {
        // Mail is confirmed but there are no agreements, so start-up opens the terms.
        val account = server.backend.register("giulia@mail.example", "Plug4ever").apply { mailValid = true }
        logIn("giulia@mail.example", "Plug4ever")
        val terms = Robolectric.buildActivity(TermsActivity::class.java,
            awaitStarted(launchApp(), TermsActivity::class.java)).setup().get()

        terms.tap("I accept the terms")
        idleUntil { terms.isFinishing }
        // Accepting stores agreements on the account.
        assertNotNull(account.agreements)
    }

    @Test
    fun activationResendsTheMailAndLetsTheDriverOnOnlyOnceConfirmed() {
        // Terms are accepted but the mail is unconfirmed, so start-up opens activation.
        val account = server.backend.register("giulia@mail.example", "Plug4ever").apply { agreements = JsonObject() }
        logIn("giulia@mail.example", "Plug4ever")
        val activation = Robolectric.buildActivity(ActivationActivity::class.java,
            awaitStarted(launchApp(), ActivationActivity::class.java)).setup().get()

        activation.findViewById<View>(R.id.resend_btn).performClick()
        // Resending counts one activation mail for the account.
        idleUntil { server.backend.activationMails["giulia@mail.example"] == 1 }

        activation.findViewById<View>(R.id.check_btn).performClick()
        idleUntil { dialogShows("Email not confirmed") }
        // Checking before confirmation shows a dialog and keeps the screen open.
        assertTrue(!activation.isFinishing)

        account.mailValid = true
        activation.findViewById<View>(R.id.check_btn).performClick()
        // Once the mail is confirmed on the backend, the same check finishes the screen.
        idleUntil { activation.isFinishing }
    }
}
