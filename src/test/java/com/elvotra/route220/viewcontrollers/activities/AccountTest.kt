package com.elvotra.route220.viewcontrollers.activities

import android.view.View
import android.widget.EditText
import com.elvotra.route220.R
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.dialogShows
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import com.elvotra.route220.logIn
import com.elvotra.route220.standIn
import com.elvotra.route220.util.decryptAndGetUserInfo
import com.elvotra.route220.viewcontrollers.activities.loginregister.ActivationActivity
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

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = standIn()
    private val app = RuntimeEnvironment.getApplication()

    private fun typeAndSend(activity: android.app.Activity, email: String, password: String?, button: Int) {
        activity.findViewById<EditText>(R.id.username_text).setText(email)
        password?.let { activity.findViewById<EditText>(R.id.password_text).setText(it) }
        activity.findViewById<View>(button).performClick()
    }

    @Test
    fun logInKeepsTheDriverOnlyForTheRightPassword() {
        server.backend.register("giulia@mail.example", "Plug4ever")

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        typeAndSend(login, "giulia@mail.example", "plug4ever", R.id.login_btn)
        idleUntil { dialogShows("Login failed") }
        assertNull(decryptAndGetUserInfo(app)?.firstOrNull())

        typeAndSend(login, "giulia@mail.example", "Plug4ever", R.id.login_btn)
        idleUntil { login.isFinishing }
        val stored = decryptAndGetUserInfo(app)!!.single()
        assertEquals("giulia@mail.example", stored.email)
        assertTrue(stored.isSelectedUser)
    }

    @Test
    fun forgotPasswordSendsTheLinkForAKnownEmailOnly() {
        server.backend.register("giulia@mail.example", "Plug4ever")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgot_btn).performClick()
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java,
            awaitStarted(login, ForgotPasswordActivity::class.java)).setup().get()

        typeAndSend(forgot, "nobody@mail.example", null, R.id.send_btn)
        idleUntil { dialogShows("Unknown email") }
        assertTrue(server.backend.resetMails.isEmpty())

        typeAndSend(forgot, "giulia@mail.example", null, R.id.send_btn)
        idleUntil { dialogShows("Check your email") }
        assertEquals(1, server.backend.resetMails["giulia@mail.example"])
    }

    @Test
    fun aDriverAcceptsTheNewTermsFromTheStartUpCheck() {
        val account = server.backend.register("giulia@mail.example", "Plug4ever").apply { mailValid = true }
        logIn("giulia@mail.example", "Plug4ever")
        val terms = Robolectric.buildActivity(TermsActivity::class.java,
            awaitStarted(launchApp(), TermsActivity::class.java)).setup().get()

        terms.findViewById<View>(R.id.termsButton).performClick()
        idleUntil { terms.isFinishing }
        assertNotNull(account.agreements)
    }

    @Test
    fun activationResendsTheMailAndLetsTheDriverOnOnlyOnceConfirmed() {
        val account = server.backend.register("giulia@mail.example", "Plug4ever").apply { agreements = JsonObject() }
        logIn("giulia@mail.example", "Plug4ever")
        val activation = Robolectric.buildActivity(ActivationActivity::class.java,
            awaitStarted(launchApp(), ActivationActivity::class.java)).setup().get()

        activation.findViewById<View>(R.id.resend_btn).performClick()
        idleUntil { server.backend.activationMails["giulia@mail.example"] == 1 }

        activation.findViewById<View>(R.id.check_btn).performClick()
        idleUntil { dialogShows("Email not confirmed") }
        assertTrue(!activation.isFinishing)

        account.mailValid = true
        activation.findViewById<View>(R.id.check_btn).performClick()
        idleUntil { activation.isFinishing }
    }
}
