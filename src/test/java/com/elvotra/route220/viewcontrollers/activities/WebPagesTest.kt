package com.elvotra.route220.viewcontrollers.activities

import android.webkit.WebView
import com.elvotra.route220.R
import com.elvotra.route220.tap
import com.elvotra.route220.idleUntil
import com.elvotra.route220.next
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.user.invoices.InvoicesActivity
import com.elvotra.route220.viewcontrollers.fragments.map.DriverScreens
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest : DriverScreens() {

    /** The invoice data page, opened from the invoices screen and loaded from what its form posted. */
    private fun invoiceDataPage(): WebViewActivity {
        val invoices = fromTheHub("Invoices", InvoicesActivity::class.java)
        invoices.tap("Billing data complete")
        val page = next(invoices, WebViewActivity::class.java)
        // Both conditions are needed. The request alone does not mean its answer has reached the
        // web view, and lastLoadDataWithBaseURL stays null until loadDataWithBaseURL has run, so
        // the next line would fail without this wait.
        idleUntil { server.requests.any { it == "POST platform.chargenet.example /app/invoice-user-type" } && shadowOf(page.webView()).lastLoadDataWithBaseURL != null }
        // A device's web view then reports the page's base address; Robolectric's reports only an address loaded by URL.
        page.webView().loadUrl(shadowOf(page.webView()).lastLoadDataWithBaseURL.baseUrl)
        return page
    }

    private fun WebViewActivity.webView() = findViewById<WebView>(R.id.webView)

    /** The page's script calls window.[bridge].postMessage([body]). */
    private fun WebViewActivity.pageCalls(bridge: String, body: String) {
        val target = shadowOf(webView()).getJavascriptInterface(bridge)
        // isAccessible lets invoke reach the method even where Java access checks would refuse it.
        // getMethod throws NoSuchMethodException if the bridge object has no postMessage(String).
        target.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(target, body)
    }

    @Test
    fun theInvoiceDataPageIsPostedAndItsCloseRefreshesTheDriver() {
        val marco = driver()
        val page = invoiceDataPage()
        // The backend's record changes only after the page has opened, so the assertion below
        // passes only if the close message makes the app fetch the driver again.
        marco.wantsBilling = true
        page.pageCalls("close", "{}")
        idleUntil { page.isFinishing }
        assertEquals(true, getSelectedUser(RuntimeEnvironment.getApplication())!!.wantsBilling)
    }

    @Test
    fun anAccountSignedInOnAnAppPageBecomesTheDriverAndItsDeviceIsRegistered() {
        driver()
        // The second account gets a valid mail and agreements, as driver() sets them for the
        // first, so the sign-in made through the page reaches the same state.
        server.backend.register("anna@mail.example", "Plug2024", JsonObject()).apply { mailValid = true; agreements = JsonObject() }
        val page = invoiceDataPage()
        // Unlike the empty close message, the login message wraps its credentials in a body
        // object.
        page.pageCalls("login", """{"body":{"email":"anna@mail.example","password":"Plug2024"}}""")
        idleUntil { page.isFinishing }
        assertEquals("anna@mail.example", getSelectedUser(RuntimeEnvironment.getApplication())!!.email)
        // the start screen's registration, then the page's (and, once its token is known, the sign-in's)
        idleUntil { server.requests.count { it.endsWith("registerDeviceToken") } >= 2 }
    }
}
