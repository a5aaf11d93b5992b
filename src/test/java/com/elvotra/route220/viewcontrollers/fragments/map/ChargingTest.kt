package com.elvotra.route220.viewcontrollers.fragments.map

import com.elvotra.route220.next
import com.braintreepayments.api.BillingStandIn
import com.elvotra.route220.tap
import com.elvotra.route220.rowAt
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elvotra.route220.R
import com.elvotra.route220.dialogShows
import com.elvotra.route220.idleUntil
import com.elvotra.route220.dialogShowing
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.launchApp
import com.elvotra.route220.viewcontrollers.activities.user.buys.UserNumPadActivity
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ncorti.slidetoact.SlideToActView
import androidx.core.view.allViews
import com.elvotra.route220.util.getSelectedUser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.widget.EditText
import com.elvotra.route220.viewcontrollers.activities.user.sessions.UserSessionDetailsActivity
import com.elvotra.route220.viewcontrollers.activities.user.sessions.UserSessionsActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elvotra.route220.viewcontrollers.fragments.sessions.ActiveSessionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.elvotra.route220.shownTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChargingTest : DriverScreens() {

    /** The start sheet of the Verona Arena connector in [row] (0: DC 1061, 1: AC 1062). */
    private fun MainActivity.startSheet(row: Int): View {
        // veronaArena() taps the station's marker and returns its details sheet, whose connector
        // list holds one row per connector.
        val connectors = veronaArena().findViewById<RecyclerView>(R.id.connectorsRecyclerView)
        // A row's view holder exists only once the list has laid it out, so the !! on the next
        // line depends on this wait.
        idleUntil { connectors.findViewHolderForAdapterPosition(row) != null }
        connectors.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.connector).performClick()
        return sheet("StartSessionFragment")
    }

    /** The start sheet of the connector in [row], after a slide to start. */
    private fun MainActivity.slideToStart(row: Int): View = startSheet(row).also { slide(it) }

    /**
     * Slides the start slider of [start] to its end, as a finger would, once the slider has settled; a completed
     * slider is drawn as a bare circle, without its words.
     */
    private fun slide(start: View) {
        // The idle gives the sheet time to finish opening. single then throws unless exactly one
        // slider is shown, not completed and carries that text, so a slider already slid is never
        // picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val slider = start.allViews.filterIsInstance<SlideToActView>().single { it.isShown && !it.isCompleted() && it.text == "Slide to start charging" }
        // Every event sits at the slider's vertical middle with down and event times of 0; only
        // the action and x change.
        fun touch(action: Int, x: Float) = slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slider.height / 2f, 0))
        // For a slider 60 px high and 400 px wide, the finger goes down at x 30, moves to x 400
        // and lifts there.
        touch(MotionEvent.ACTION_DOWN, slider.height / 2f)
        touch(MotionEvent.ACTION_MOVE, slider.width.toFloat())
        touch(MotionEvent.ACTION_UP, slider.width.toFloat())
    }

    /** Taps [button] of the dialog showing [text]. */
    private fun answer(text: String, button: WhichButton) {
        // The result of dialogShowing is cast to MaterialDialog, so this helper only answers
        // dialogs of that library. The wait makes sure the dialog exists before its button is
        // fetched.
        idleUntil { dialogShows(text) }
        (dialogShowing(text) as MaterialDialog).getActionButton(button).performClick()
    }

    @Test
    fun aSlideStartsChargingOnTheChosenConnectorAndTheTabCountsIt() {
        val marco = driver(credit = 30.0)
        val main = launchApp()
        val start = main.slideToStart(1)
        // The sheet shows the user's mail, the connector's id, its power with two decimals and the
        // wallet credit. Here that is 22.00 for the connector in row 1 and 30.00 credit.
        assertEquals(listOf("marco@mail.example", "IT*R22*E1062", "22.00", "30.00"), listOf(R.id.user_name, R.id.station_name, R.id.power_value, R.id.credit_value).map { start.findViewById<TextView>(it).text.toString() })
        idleUntil { dialogShows("Session started") }
        // The backend holds exactly one active session, on connector 1062, the one in row 1.
        assertEquals(listOf(1062), marco.active.map { it.get("connectorId").asInt })
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNavView)
        // getBadge may return null until the active count has arrived, hence the safe call and the
        // wait before the count of 1 is read.
        idleUntil { tabs.getBadge(R.id.activeSessionsFragment)?.isVisible == true }
        assertEquals(1, tabs.getBadge(R.id.activeSessionsFragment)!!.number)
    }

    @Test
    fun tooLittleCreditForTheConnectorAsksForATopUpOfWhatIsMissing() {
        val marco = driver(withCard = true, credit = 5.0)
        val main = launchApp()
        // With 5.0 credit, the positive Wallet answer and the Not enough credit confirmation top
        // up what is missing. The wallet ends at 25.0, so 20.0 is charged to the saved card.
        val start = main.slideToStart(0)
        answer("Wallet", WhichButton.POSITIVE)
        answer("Not enough credit", WhichButton.POSITIVE)
        // the top-up is charged to the card and the sheet closes, to be opened again with the new credit
        idleUntil { marco.wallet == 25.0 && main.supportFragmentManager.findFragmentByTag("StartSessionFragment") == null }
        // The top-up starts no session. The user the app keeps follows the backend's new credit,
        // within 0.001.
        assertTrue(marco.active.isEmpty())
        assertEquals(25.0, getSelectedUser(main)!!.userCredit, 0.001)
    }

    @Test
    fun aShortWalletToppedUpOnTheNumberPadStartsChargingFromTheSameSheet() {
        val marco = driver(credit = 5.0)
        val main = launchApp()
        val start = main.slideToStart(0)
        // Here the negative answer leads to the number-pad activity, which next() waits for.
        answer("Wallet", WhichButton.NEGATIVE)
        val pad = next(main, UserNumPadActivity::class.java)
        // Typing 2 and then 0 enters 20, which together with the 5.0 credit gives the 25.0 waited
        // for below.
        listOf("2", "0").forEach { pad.tap(it) }
        BillingStandIn.setNextPayment("nonce-visa-1111")
        pad.tap("Pay")
        idleUntil { marco.wallet == 25.0 && pad.isFinishing }
        // The sheet that opened the pad is still there and not loading, so the same view can be
        // slid again.
        assertFalse(start.findViewById<View>(R.id.loading_text).isShown)
        slide(start)
        idleUntil { dialogShows("Session started") }
        assertEquals(listOf(1061), marco.active.map { it.get("connectorId").asInt })
        // A single startSession request shows that the short-credit slide did not start a session
        // on its own.
        assertEquals(1, server.requests.count { it.endsWith("startSession") })
    }

    @Test
    fun theActiveSessionsTabSaysWhenNothingCharges() {
        driver()
        val main = launchApp()
        // Setting selectedItemId switches tabs as a tap on the bottom bar would.
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.activeSessionsFragment
        idleUntil { "No charging session is running." in shownTexts(main.window.decorView) }
    }

    @Test
    fun aBusyConnectorIsRefusedWithTheServersReasonAndTheSameSheetStartsItOnceFree() {
        val marco = driver(credit = 30.0)
        // This session is started on the backend before launch, so connector 1062 in row 1 is busy
        // when the slide is made.
        charging(1062)
        val main = launchApp()
        val start = main.slideToStart(1)
        idleUntil { dialogShows("This connector is not available now.") }
        assertEquals(1, marco.active.size)
        // Stopping the session on the backend frees the connector while the refused sheet stays
        // open.
        asTheDriver("stopSession", """{"sessionId": "${marco.active.single().get("sessionId").asString}"}""")
        slide(start)
        // The size is 1 again: the first session was stopped and the second one started.
        idleUntil { marco.active.size == 1 && dialogShows("Session started") }
        // asTheDriver calls the backend directly, so the two logged requests are the refused slide
        // and the successful one.
        assertEquals(2, server.requests.count { it.endsWith("startSession") })
    }

    /** Calls the backend for the driver the app keeps, as the app would. */
    private fun asTheDriver(method: String, payload: String) = server.backend.handle("""{"apiMethod": "$method", "payload": $payload}""",
        getSelectedUser(RuntimeEnvironment.getApplication())!!.userAuthEncoded, server.backend.appToken)

    /**
     * Starts a session on the backend without any screen; the payload carries only the connector
     * id.
     */
    private fun charging(connector: Int) = asTheDriver("startSession", """{"connectorId": $connector}""")

    @Test
    fun theActiveSessionsTabListsTheSessionsAndStopsOne() {
        val marco = driver(credit = 60.0)
        charging(1061)
        charging(1062)
        val main = launchApp()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNavView)
        tabs.selectedItemId = R.id.activeSessionsFragment
        // findViewById may return null until the fragment's view is attached, hence the safe call.
        idleUntil { main.findViewById<RecyclerView>(R.id.sessionsRecyclerview)?.findViewHolderForAdapterPosition(0) != null }
        val list = main.findViewById<RecyclerView>(R.id.sessionsRecyclerview)
        /** The connectors of the sessions the list shows, scrolled through. */
        fun names() = (0 until list.adapter!!.itemCount).map {
            // Each row is scrolled into view and the looper idled so its view holder is bound. A
            // row still unbound yields the string "null".
            list.scrollToPosition(it)
            shadowOf(Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.session_name)?.text.toString()
        }
        assertEquals(listOf("IT*R22*E1061", "IT*R22*E1062"), names())
        list.scrollToPosition(0)
        assertEquals("Verona Arena", rowAt(list).findViewById<TextView>(R.id.session_desc).text.toString())
        rowAt(list).findViewById<View>(R.id.stopButton).performClick()
        answer("Do you want to stop charging?", WhichButton.POSITIVE)
        idleUntil { marco.active.size == 1 && dialogShows("Session stopped") }
        // The list has to drop the stopped session, and no dialog still showing may contain a
        // cancel view.
        idleUntil { names() == listOf("IT*R22*E1062") && ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.cancel) != null } }
        // The stopped session moves to the backend's history.
        assertEquals(1, marco.history.size)
    }

    @Test
    fun theHistoryListsAFinishedSessionAndKeepsTheOdometerEntered() {
        val marco = driver(credit = 30.0)
        charging(1062)
        // The session is started and stopped on the backend before any screen opens, so the
        // history list holds one finished session.
        asTheDriver("stopSession", """{"sessionId": "${marco.active.single().get("sessionId").asString}"}""")
        val sessions = fromTheHub("Sessions", UserSessionsActivity::class.java)
        val list = sessions.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val session = next(sessions, UserSessionDetailsActivity::class.java)
        session.tap("Add odometer value")
        // The odometer dialog is taken as the latest dialog shown after the tap.
        val odometer = ShadowDialog.getLatestDialog()
        odometer.findViewById<EditText>(R.id.odometerTextValue).setText("45210")
        odometer.findViewById<View>(R.id.addOdometerButton).performClick()
        // The entered 45210 is stored on the history entry as a number and shown back on the
        // details screen as "45210 km".
        idleUntil { marco.history.single().get("odometer")?.asDouble == 45210.0 }
        idleUntil { session.findViewById<TextView>(R.id.odometerTextView).text.toString() == "45210 km" }
    }

    @Test
    fun theSessionPushMessagesOpenTheHistoryAndTheActiveSessions() {
        driver(credit = 30.0)
        charging(1062)
        val main = launchApp()
        fun push(type: String) {
            // The broadcast imitates a push message. Its message text is the type itself, so
            // answer() can find the dialog by that text.
            LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("MyData").putExtra("type", type).putExtra("mytitle", "Charging").putExtra("mymsg", type))
            answer(type, WhichButton.POSITIVE)
        }
        push("cdr")
        // After the cdr message is confirmed, the sessions history activity must start.
        awaitStarted(main, UserSessionsActivity::class.java)
        push("cdrclose")
        // After cdrclose, an active sessions fragment must list exactly one session, the one
        // charging(1062) started.
        idleUntil { main.supportFragmentManager.fragments.any { it is ActiveSessionsFragment && it.view?.findViewById<RecyclerView>(R.id.sessionsRecyclerview)?.adapter?.itemCount == 1 } }
    }
}
