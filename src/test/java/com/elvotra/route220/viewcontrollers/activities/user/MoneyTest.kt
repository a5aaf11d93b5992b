package com.elvotra.route220.viewcontrollers.activities.user

import com.elvotra.route220.next
import android.view.View
import android.widget.TextView
import com.braintreepayments.api.BillingStandIn
import com.elvotra.route220.R
import com.elvotra.route220.idleUntil
import com.elvotra.route220.logIn
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserNumPadActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserWalletActivity
import com.elvotra.route220.viewcontrollers.fragments.map.DriverScreens
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elvotra.route220.dialogShows
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserPayActivity
import org.robolectric.shadows.ShadowDialog
import android.widget.EditText
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserSubscriptionDetailsActivity
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserSubscriptionsActivity
import com.elvotra.route220.viewcontrollers.activities.user.rfids.UserRfidActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyTest : DriverScreens() {

    @Test
    fun theWalletIsToppedUpOnTheNumberPadThroughThePaymentService() {
        val marco = driver(withCard = true, credit = 3.0)
        val wallet = fromTheHub(R.id.walletRow, UserWalletActivity::class.java)
        idleUntil { wallet.findViewById<TextView>(R.id.walletValue).text.toString() == "3.00 €" }
        wallet.findViewById<View>(R.id.rechargeWallet).performClick()
        val pad = next(wallet, UserNumPadActivity::class.java)
        listOf(R.id.num_2, R.id.num_0).forEach { pad.findViewById<View>(it).performClick() }
        BillingStandIn.setNextPayment("nonce-visa-1111")
        pad.findViewById<View>(R.id.payButton).performClick()
        idleUntil { marco.wallet == 23.0 && pad.isFinishing }
    }

    @Test
    fun theNumberPadRefusesAnAmountOutOfRangeAndAnUnpaidTopUpAddsNothing() {
        val marco = driver(withCard = true)
        val wallet = fromTheHub(R.id.walletRow, UserWalletActivity::class.java)
        wallet.findViewById<View>(R.id.rechargeWallet).performClick()
        val pad = next(wallet, UserNumPadActivity::class.java)
        pad.findViewById<View>(R.id.num_3).performClick()
        pad.findViewById<View>(R.id.payButton).performClick()
        idleUntil { dialogShows("Amount out of range") }
        pad.findViewById<View>(R.id.num_0).performClick()
        pad.findViewById<View>(R.id.payButton).performClick()
        idleUntil { server.requests.any { it.endsWith("generateBrainTreeClientToken") } }
        assertTrue(server.requests.none { it.endsWith("addCredit") } && marco.wallet == 0.0 && !pad.isFinishing)
    }

    private fun payments() = fromTheHub(R.id.paymentsRow, UserPayActivity::class.java)

    @Test
    fun aPaymentMethodIsAddedThroughThePaymentService() {
        val marco = driver(withCard = true)
        val pay = payments()
        BillingStandIn.setNextPayment("nonce-mastercard-4444")
        pay.findViewById<View>(R.id.addPaymentMethod).performClick()
        idleUntil { pay.isFinishing }
        assertEquals(listOf("Card 1111", "Card 4444"), marco.paymentMethods.map { it.get("name").asString })
    }

    @Test
    fun aPaymentMethodIsMadeTheDefaultOrRemovedWithASwipe() {
        val marco = driver(withCard = true).apply {
            paymentMethods += server.backend.json("favourite" to false, "name" to "Card 4444", "token" to "pm-2", "type" to "CreditCard")
            logIn("marco@mail.example", "Charge2024")
        }
        val pay = payments()
        val list = pay.findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView)
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.favourite).performClick()
        idleUntil { pay.isFinishing }
        assertEquals(listOf(false, true), marco.paymentMethods.map { it.get("favourite").asBoolean })

        val again = payments()
        val rows = again.findViewById<RecyclerView>(R.id.paymentMethodsRecyclerView)
        idleUntil { rows.findViewHolderForAdapterPosition(0) != null }
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get((0 until rows.itemDecorationCount).map { rows.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()) as ItemTouchHelper.Callback
        swipe.onSwiped(rows.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        idleUntil { dialogShows("Remove payment method") }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { marco.paymentMethods.size == 1 }
        assertEquals("pm-2", marco.paymentMethods.single().get("token").asString)
    }

    @Test
    fun aTypedCouponIsAddedAndListedAndAnUnknownOneGetsTheServersReason() {
        val marco = driver()
        val coupons = fromTheHub(R.id.couponsRow, UserCouponActivity::class.java)
        fun send(code: String) {
            coupons.findViewById<EditText>(R.id.couponCode).setText(code)
            coupons.findViewById<View>(R.id.activateBtn).performClick()
        }
        send("NOPE")
        idleUntil { dialogShows("This coupon is not valid.") }
        send("welcome10")
        val list = coupons.findViewById<RecyclerView>(R.id.couponsRecyclerView)
        idleUntil { dialogShows("Coupon added") && list.adapter?.itemCount == 1 }
        assertEquals(10.0, marco.wallet, 0.001)
    }

    @Test
    fun aSubscriptionIsBoughtFromItsDetailsThroughThePaymentService() {
        val marco = driver(withCard = true)
        val offers = fromTheHub(R.id.subscriptionsRow, UserSubscriptionsActivity::class.java)
        val list = offers.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = next(offers, UserSubscriptionDetailsActivity::class.java)
        assertEquals("Flat City", details.findViewById<TextView>(R.id.subscriptionTitle).text.toString())
        details.findViewById<View>(R.id.buttonSubscribe).performClick()
        BillingStandIn.setNextPayment("nonce-visa-1111")
        idleUntil { dialogShows("Subscription") }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { details.isFinishing }
        assertEquals(setOf(1), marco.subscriptions.keys)
    }

    @Test
    fun aKeyFobIsAddedWithItsCode() {
        val marco = driver()
        val fobs = fromTheHub(R.id.keyfobsRow, UserRfidActivity::class.java)
        fobs.findViewById<View>(R.id.addKeyfob).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.keyFob).setText("RF-0042")
        dialog.findViewById<View>(R.id.addKeyFob).performClick()
        idleUntil { fobs.isFinishing }
        assertEquals(listOf("RF-0042"), marco.rfids)
    }
}
