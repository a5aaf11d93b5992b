/*
 * Robolectric tests that drive a signed-in driver's money screens, each opened from the profile
 * hub, and check the outcome on the driver record that driver() returns and in server.requests. A
 * test sets the record up first, with card, credit, extra payment methods, fobs, transactions or
 * invoices. When it edits the record after creation, it calls logIn again so the app loads the
 * edited state, then taps through the screens. Every asynchronous result is awaited with idleUntil
 * before it is asserted. Payments are primed with BillingStandIn.setNextPayment before the tap or
 * confirmation that starts them, and the test that leaves it unprimed checks that nothing is
 * charged.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import com.elvotra.route220.next
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.shownTexts
import com.elvotra.route220.tap
import android.view.View
import android.widget.TextView
import com.braintreepayments.api.BillingStandIn
import com.elvotra.route220.R
import com.elvotra.route220.idleUntil
import com.elvotra.route220.logIn
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserNumPadActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserWalletActivity
import com.elvotra.route220.viewcontrollers.fragments.map.DriverScreens
import com.elvotra.route220.positive
import com.elvotra.route220.swipe
import com.elvotra.route220.rowAt
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.dialogShows
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserPayActivity
import org.robolectric.shadows.ShadowDialog
import android.widget.EditText
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserSubscriptionDetailsActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserSubscriptionsActivity
import com.elvotra.route220.viewcontrollers.activities.user.rfids.UserRfidActivity
import android.content.Intent
import androidx.appcompat.widget.SwitchCompat
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.launchApp
import com.elvotra.route220.profileHub
import com.elvotra.route220.viewcontrollers.activities.WebViewActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserSetBudgetActivity
import com.elvotra.route220.viewcontrollers.activities.user.invoices.InvoicesActivity
import com.elvotra.route220.viewcontrollers.activities.user.invoices.ReceiptsActivity
import com.elvotra.route220.viewcontrollers.activities.user.rfids.BuyKeyfobActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs on the JVM under Robolectric; DriverScreens supplies driver(), fromTheHub(), server and the
 * other helpers used below.
 */
@RunWith(RobolectricTestRunner::class)
class MoneyTest : DriverScreens() {

    @Test
    fun theWalletIsToppedUpOnTheNumberPadThroughThePaymentService() {
        // The driver starts with 3.0 of credit, so tapping 2 and 0 on the pad adds 20 and the
        // wallet must reach 3 + 20 = 23.0.
        val marco = driver(withCard = true, credit = 3.0)
        val wallet = fromTheHub("Wallet", UserWalletActivity::class.java)
        // Waits for the starting balance to be shown, so the top-up is measured from a loaded
        // wallet.
        idleUntil { wallet.findViewById<TextView>(R.id.walletValue).text.toString() == "3.00 €" }
        wallet.tap("Top up the wallet")
        val pad = next(wallet, UserNumPadActivity::class.java)
        listOf("2", "0").forEach { pad.tap(it) }
        // Primed before the pay click that starts the payment flow.
        BillingStandIn.setNextPayment("nonce-visa-1111")
        pad.findViewById<View>(R.id.payButton).performClick()
        // Both must hold: the added credit is stored and the pad has finished.
        idleUntil { marco.wallet == 23.0 && pad.isFinishing }
    }

    @Test
    fun theNumberPadRefusesAnAmountOutOfRangeAndAnUnpaidTopUpAddsNothing() {
        val marco = driver(withCard = true)
        val wallet = fromTheHub("Wallet", UserWalletActivity::class.java)
        wallet.tap("Top up the wallet")
        val pad = next(wallet, UserNumPadActivity::class.java)
        // A 3 alone is refused with the range alert.
        pad.tap("3")
        pad.findViewById<View>(R.id.payButton).performClick()
        idleUntil { dialogShows("Amount out of range") }
        // The 0 is typed after the 3 already there, and that amount gets past the range check, as
        // the client-token request below shows.
        pad.tap("0")
        pad.findViewById<View>(R.id.payButton).performClick()
        // The client-token request is the sign that the payment flow began, but no payment was
        // primed for it.
        idleUntil { server.requests.any { it.endsWith("generateBrainTreeClientToken") } }
        // With no payment, no addCredit call is made, the wallet stays at 0.0 and the pad stays
        // open.
        assertTrue(server.requests.none { it.endsWith("addCredit") } && marco.wallet == 0.0 && !pad.isFinishing)
    }

    /**
     * Opens Payment methods anew; the swipe test calls it twice because its first screen finishes
     * after the favourite change.
     */
    private fun payments() = fromTheHub("Payment methods", UserPayActivity::class.java)

    @Test
    fun aPaymentMethodIsAddedThroughThePaymentService() {
        val marco = driver(withCard = true)
        val pay = payments()
        BillingStandIn.setNextPayment("nonce-mastercard-4444")
        pay.findViewById<View>(R.id.addPaymentMethod).performClick()
        idleUntil { pay.isFinishing }
        // The order matters: the card that driver(withCard = true) gives comes first, and the
        // newly added method is appended after it.
        assertEquals(listOf("Card 1111", "MasterCard 4444"), marco.paymentMethods.map { it.get("name").asString })
    }

    @Test
    fun aPaymentMethodIsMadeTheDefaultOrRemovedWithASwipe() {
        // A second, non-favourite method is added to the record, and logIn is called again so the
        // app loads both.
        val marco = driver(withCard = true).apply {
            paymentMethods += server.backend.json("favourite" to false, "name" to "Card 4444", "token" to "pm-2", "type" to "CreditCard")
            logIn("marco@mail.example", "Charge2024")
        }
        val pay = payments()
        val list = pay.findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView)
        // Row 1 is the added method; after marking it favourite the first method reads false and
        // the second true.
        rowAt(list, 1).findViewById<View>(R.id.favourite).performClick()
        idleUntil { pay.isFinishing }
        assertEquals(listOf(false, true), marco.paymentMethods.map { it.get("favourite").asBoolean })

        // The first list finished after the change, so a fresh screen is opened for the removals.
        val again = payments()
        val rows = again.findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView)
        // the password changed on another device: the server refuses the delete and the row comes back
        marco.password = "Changed2025"
        swipe(rows, 0)
        idleUntil { dialogShows("Remove payment method") }
        positive()
        // The delete is sent and refused, and the swiped row is put back, so both rows are listed
        // again.
        idleUntil { server.requests.any { it.endsWith("deletePaymentMethod") } && rows.adapter?.itemCount == 2 }

        // With the password restored, the same swipe on row 0 succeeds and removes the first
        // method, so only pm-2 is left.
        marco.password = "Charge2024"
        swipe(rows, 0)
        idleUntil { dialogShows("Remove payment method") }
        positive()
        idleUntil { marco.paymentMethods.size == 1 }
        assertEquals("pm-2", marco.paymentMethods.single().get("token").asString)
    }

    @Test
    fun aTypedCouponIsAddedAndListedAndAnUnknownOneGetsTheServersReason() {
        val marco = driver()
        val coupons = fromTheHub("Coupons", UserCouponActivity::class.java)
        // Local helper: types the code and presses activate on the one coupons screen.
        fun send(code: String) {
            coupons.findViewById<EditText>(R.id.couponCode).setText(code)
            coupons.findViewById<View>(R.id.activateBtn).performClick()
        }
        // An unknown code shows the message the server answered with.
        send("NOPE")
        idleUntil { dialogShows("This coupon is not valid.") }
        send("welcome10")
        val list = coupons.findViewById<RecyclerView>(R.id.couponsRecyclerView)
        // Success is both the dialog and a single row in the coupon list, after which the wallet
        // is expected to hold 10.0.
        idleUntil { dialogShows("Coupon added") && list.adapter?.itemCount == 1 }
        assertEquals(10.0, marco.wallet, 0.001)
    }

    @Test
    fun aSubscriptionIsBoughtFromItsDetailsThroughThePaymentService() {
        val marco = driver(withCard = true)
        val offers = fromTheHub("Subscriptions", UserSubscriptionsActivity::class.java)
        val list = offers.findViewById<RecyclerView>(R.id.recyclerView)
        // Opens the details of the offer rowAt returns; the title assertion checks which offer it
        // is.
        rowAt(list).performClick()
        val details = next(offers, UserSubscriptionDetailsActivity::class.java)
        assertEquals("Flat City", details.findViewById<TextView>(R.id.subscriptionTitle).text.toString())
        details.tap("Subscribe")
        // Primed before the confirmation dialog is accepted with positive().
        BillingStandIn.setNextPayment("nonce-visa-1111")
        idleUntil { dialogShows("Subscription") }
        positive()
        idleUntil { details.isFinishing }
        // The bought subscription is stored under key 1, and it is the only one.
        assertEquals(setOf(1), marco.subscriptions.keys)
    }

    @Test
    fun aKeyFobIsAddedWithItsCode() {
        val marco = driver()
        val fobs = fromTheHub("Key fobs", UserRfidActivity::class.java)
        fobs.findViewById<View>(R.id.addKeyfob).performClick()
        // The add button opens a dialog, and getLatestDialog returns it so that its field and
        // button can be used.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.keyFob).setText("RF-0042")
        dialog.findViewById<View>(R.id.addKeyFob).performClick()
        idleUntil { fobs.isFinishing }
        // The screen finishes once the fob is stored, and the code is kept as typed.
        assertEquals(listOf("RF-0042"), marco.rfids)
    }

    @Test
    fun theWalletListsItsTransactionsPageByPage() {
        val marco = driver()
        // Fifteen transactions with ids 1 to 15 (it counts from zero), more than the first page
        // shows.
        repeat(15) { marco.transactions += server.backend.json("transactionId" to it + 1, "date" to "2026-12-01 10:00:00",
            "eventType" to "topUp", "code" to 602, "credit" to 1.0, "amount" to 1.0) }
        val wallet = fromTheHub("Wallet", UserWalletActivity::class.java)
        val list = wallet.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page is in once ten rows or more are listed.
        idleUntil { (list.adapter?.itemCount ?: 0) >= 10 }
        // Scrolling to the last loaded row should make the list ask for more, which the two waits
        // below confirm.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idleUntil { list.adapter?.itemCount == 15 }
        // At least two page requests were made, so the 15 rows did not all arrive in one answer.
        assertTrue(server.requests.count { it.endsWith("getWalletTransactions") } >= 2)
    }

    @Test
    fun autoRechargeIsTurnedOnAndItsBudgetSetWithinItsRange() {
        val marco = driver(withCard = true)
        val wallet = fromTheHub("Wallet", UserWalletActivity::class.java)
        // The budget controls stay hidden while automatic top-up is off.
        assertFalse(wallet.findViewById<View>(R.id.budgetView).isShown)
        wallet.tap("Automatic top-up")
        // Turning it on is stored as 1 on the server and reveals the budget controls.
        idleUntil { marco.autoRecharge == 1 && wallet.findViewById<View>(R.id.budgetView).isShown }
        wallet.tap("Set budget")
        val budget = next(wallet, UserSetBudgetActivity::class.java)
        // Local helper: C clears the field first so each entry starts empty, then the keys are
        // typed and the budget is submitted.
        fun enter(vararg keys: String) {
            budget.tap("C")
            keys.forEach { budget.tap(it) }
            budget.findViewById<View>(R.id.setBudgetButton).performClick()
        }
        // 3 then 00 gives an amount that the range alert refuses.
        enter("3", "00")
        idleUntil { dialogShows(budget.getString(R.string.alert_set_budget_range_title)) }
        // 5 then 0 gives 50, which is accepted and stored as the budget.
        enter("5", "0")
        idleUntil { budget.isFinishing }
        assertEquals(50.0, marco.budget!!, 0.001)
    }

    @Test
    fun theProfileHubKeepsTheCreditItFetches() {
        val marco = driver(credit = 12.0)
        // The server's wallet is changed after the driver is made, so it differs from the 12.0
        // given to driver().
        marco.wallet = 52.0
        val hub = profileHub()
        // the hub stores what it fetched before it shows it
        idleUntil { "52.00 €" in shownTexts(hub.window.decorView) }
        // getSelectedUser must hold the same 52.0, not the 12.0 the driver started with.
        assertEquals(52.0, getSelectedUser(hub)!!.userCredit, 0.001)
    }

    @Test
    fun theRefundEmptiesTheWalletAndAnEmptyWalletGetsTheServersReason() {
        val marco = driver(credit = 12.0)
        // The app is launched before profileHub() is asked for.
        launchApp()
        val hub = profileHub()
        hub.tap("Refund")
        // positive() accepts the confirmation that the Refund tap opens.
        positive()
        idleUntil { dialogShows("Refund requested") }
        // The first refund takes the whole 12.0, leaving 0.0.
        assertEquals(0.0, marco.wallet, 0.001)
        hub.tap("Refund")
        positive()
        // The second refund, on an empty wallet, shows the server's reason.
        idleUntil { dialogShows("Your wallet is empty.") }
    }

    @Test
    fun aDriverInDebtMeetsTheNoCreditWallWhichLeadsToThePaymentMethods() {
        driver(credit = -5.0)
        // A negative credit sends the launched app straight to UserNoCreditActivity.
        val wall = next(launchApp(), UserNoCreditActivity::class.java)
        wall.tap("Update")
        // Update leads on to the payment methods.
        next(wall, UserPayActivity::class.java)
    }

    @Test
    fun aKeyFobIsBlockedWithASwipe() {
        val marco = driver().apply {
            // Two fobs are added, and logIn is called again so the app lists them.
            rfids += listOf("RF-0001", "RF-0002")
            logIn("marco@mail.example", "Charge2024")
        }
        val fobs = fromTheHub("Key fobs", UserRfidActivity::class.java)
        // Swiping row 1 targets the second fob, and positive() confirms the block.
        swipe(fobs.findViewById(R.id.recyclerView), 1)
        positive()
        idleUntil { fobs.isFinishing }
        // Only the first fob is left.
        assertEquals(listOf("RF-0001"), marco.rfids)
    }

    @Test
    fun aKeyFobIsBoughtThroughThePaymentService() {
        val marco = driver(withCard = true)
        val fobs = fromTheHub("Key fobs", UserRfidActivity::class.java)
        fobs.findViewById<View>(R.id.buyKeyfob).performClick()
        val buy = next(fobs, BuyKeyfobActivity::class.java)
        BillingStandIn.setNextPayment("nonce-visa-1111")
        // Row 1 of the purchase list is the two-fob offer, paid with the payment primed just
        // before.
        rowAt(buy.findViewById(R.id.recyclerView), 1).performClick()
        idleUntil { buy.isFinishing }
        // A single transaction records the purchase with its event type and description.
        assertEquals(listOf("keyfob", "Two key fobs"), marco.transactions.single().let { listOf(it.get("eventType").asString, it.get("eventDesc").asString) })
    }

    @Test
    fun anInvoiceOpensFromItsLinkBillingIsTurnedOnAndTheInvoiceDataPageIsPosted() {
        // One invoice, id 7, is the row the test taps.
        val marco = driver().apply { invoices += server.backend.json("invoiceId" to 7, "invoiceNumber" to 7,
            "invoiceDate" to "2026-11-30", "invoiceText" to "Charging, November") }
        val screen = fromTheHub("Invoices", InvoicesActivity::class.java)
        rowAt(screen.findViewById(R.id.recyclerView)).performClick()
        // Tapping the row starts an ACTION_VIEW intent whose link ends with the invoice's id.
        assertEquals("https://platform.chargingapp.example/documents/invoice-7.pdf", awaitStarted(screen, Intent.ACTION_VIEW).dataString)
        screen.tap("Receive invoices")
        // The switch sets wantsBilling on the driver record.
        idleUntil { marco.wantsBilling }
        screen.tap("Billing data complete")
        // Billing data complete opens the data page in WebViewActivity.
        next(screen, WebViewActivity::class.java)
    }

    @Test
    fun aReceiptOpensFromItsLink() {
        // A receipt with id 8 is the only row.
        driver().apply { receipts += server.backend.json("invoiceId" to 8, "invoiceNumber" to 8,
            "invoiceDate" to "2026-11-30", "invoiceText" to "Wallet top-up: 20.00 EUR") }
        val receipts = fromTheHub("Receipts", ReceiptsActivity::class.java)
        rowAt(receipts.findViewById(R.id.recyclerView)).performClick()
        // As with invoices, the row opens a view intent whose link carries the receipt's id.
        assertEquals("https://platform.chargingapp.example/documents/receipt-8.pdf", awaitStarted(receipts, Intent.ACTION_VIEW).dataString)
    }
}
