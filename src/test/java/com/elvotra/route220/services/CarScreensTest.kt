/*
 * Drives the car app through the androidx.car.app testing hosts under Robolectric. The app's
 * service is built, its session is moved through lifecycle states, and each screen is read by
 * casting its onGetTemplate() result to the template type it should be. The class extends
 * DriverScreens, whose inMilan, driver, standAt and gpsAt set up the phone side before a car
 * context is created. Clicks go through each item's onClickDelegate with a callback that ignores
 * the result. The helpers chain: connect gives the session, firstConnector walks from the welcome
 * list to a connector, and toPayment and pay carry on to the start screen. Loading is
 * asynchronous, so each step waits with idleUntil on what the template shows instead of assuming
 * it is ready.
 */
package com.elvotra.route220.services

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.car.app.AppInfo
import androidx.car.app.CarContext
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elvotra.route220.R
import com.elvotra.route220.idleUntil
import com.elvotra.route220.logIn
import com.elvotra.route220.viewcontrollers.activities.PermissionActivity
import com.elvotra.route220.viewcontrollers.fragments.map.DriverScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarScreensTest : DriverScreens() {

    /**
     * sendClick needs an OnDoneCallback, but the tests read outcomes from the screens and the
     * driver's account, so both results are ignored here.
     */
    private val done = object : OnDoneCallback {
        override fun onSuccess(response: Bundleable?) {}
        override fun onFailure(response: Bundleable) {}
    }

    /**
     * Throws if the template is not a ListTemplate or its single list is still null, so call it
     * only after the list has loaded; every item is expected to be a Row.
     */
    private fun rows(screen: androidx.car.app.Screen) = (screen.onGetTemplate() as ListTemplate).singleList!!.items.map { it as Row }

    /** The session the car app's service gives a car host that connects, once the host has read the app's info. */
    private fun connect() = Robolectric.buildService(EvwayCarAppService::class.java).create().get().let { service ->
        assertEquals(1, AppInfo.create(service).minCarAppApiLevel)
        // The API level check above reads the app info from the built service before this cast;
        // the cast fails if the service hands back any other session type.
        service.onCreateSession() as EvwayMapSession
    }

    /** From the car's first screen, what Milano Duomo's first connector opens. */
    private fun firstConnector(car: TestCarContext): androidx.car.app.Screen {
        // Moving to RESUMED makes the session create its first screen and push it onto the test
        // screen manager that is read next.
        SessionController(connect(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screens = car.getCarService(TestScreenManager::class.java)
        val welcome = screens.top as WelcomeScreen
        // While stations load, the welcome template has no single list, and rows() would throw
        // until this holds.
        idleUntil { (welcome.onGetTemplate() as ListTemplate).singleList != null }
        val duomo = rows(welcome).first { it.title.toString() == "Milano Duomo" }
        duomo.onClickDelegate!!.sendClick(done)
        // The station opens inside the same WelcomeScreen: the list title becomes the station
        // name, and the rows become that station's connectors.
        idleUntil { (welcome.onGetTemplate() as ListTemplate).title.toString() == "Milano Duomo" }
        rows(welcome).first().onClickDelegate!!.sendClick(done)
        // This is whatever the connector click pushed: a PayScreen for a logged-in driver, or a
        // message screen asking to log in when there is none.
        return screens.top
    }

    /** The payment choices for Milano Duomo's first connector. */
    private fun toPayment(car: TestCarContext) = firstConnector(car) as PayScreen

    /** The screen that a click on the payment row [title] opens, with its action [action] clicked. */
    private fun pay(pay: PayScreen, title: String, action: Int): StartCheckDetailsScreen {
        // Clicking a payment row pushes a StartCheckDetailsScreen, which is then read from the pay
        // screen's own screen manager.
        rows(pay).first { it.title.toString() == title }.onClickDelegate!!.sendClick(done)
        val start = pay.screenManager.top as StartCheckDetailsScreen
        (start.onGetTemplate() as PaneTemplate).pane.actions.first { it.title.toString() == start.carContext.getString(action) }
            .onClickDelegate!!.sendClick(done)
        // Returned after the action click, so callers can read its rows or wait on the effect of
        // that action.
        return start
    }

    /**
     * Each pane row becomes one string of its texts joined by ", ", so a row with the texts "AC
     * tariff" and "card" reads "AC tariff, card".
     */
    private fun texts(start: StartCheckDetailsScreen) =
        (start.onGetTemplate() as PaneTemplate).pane.rows.map { row -> row.texts.joinToString { it.toString() } }

    @Test
    fun theCarListsTheStationsAroundAndStartsChargingOnAConnector() {
        inMilan()
        // With 30.0 of credit the start succeeds, and the driver's active list then holds one
        // session, which is what the wait checks.
        val marco = driver(credit = 30.0)
        val car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        // The payment row is titled by the string resource, and R.string.start picks the pane
        // action that starts charging, not the one that navigates.
        pay(toPayment(car), car.getString(R.string.ladybugs), R.string.start)
        idleUntil { marco.active.size == 1 }
    }

    @Test
    fun theCarListsTheStationsAroundWhereItIsAndAgainWhereItFirstReportsItself() {
        // There is no inMilan here: the position comes from granting fine location and calling
        // standAt, so the list reflects that point alone.
        driver()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        standAt(45.4390, 10.9940)
        val car = TestCarContext.createCarContext(app)
        SessionController(connect(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val welcome = car.getCarService(TestScreenManager::class.java).top as WelcomeScreen
        // Returns null while the list has not loaded, so comparisons inside the waits stay false
        // instead of throwing.
        fun stations() = (welcome.onGetTemplate() as ListTemplate).singleList?.items?.map { (it as Row).title.toString() }
        idleUntil { stations() == listOf("Verona Arena") }
        // a station opened, then the back action, shows the stations again (the host resumes the screen it shows)
        ScreenController(welcome).moveToState(Lifecycle.State.RESUMED)
        rows(welcome).single().onClickDelegate!!.sendClick(done)
        idleUntil { (welcome.onGetTemplate() as ListTemplate).title.toString() == "Verona Arena" }
        // After the back press the same screen lists the stations again, and this is checked
        // without waiting.
        car.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("Verona Arena"), stations())
        // A new fix far from the first moves the list to the stations around it, so the screen
        // follows later positions as well as the first.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(gpsAt(45.5750, 9.3500))
        idleUntil { stations() == listOf("A4 Agrate Est") }
    }

    @Test
    fun withNoDriverOnThePhoneAConnectorAsksToLogInOrRegister() {
        // No driver() call is made, so the phone has no logged-in user when the connector is
        // clicked.
        inMilan()
        val car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        val message = firstConnector(car).onGetTemplate() as MessageTemplate
        assertEquals(car.getString(R.string.alert_login_register_title), message.title.toString())
    }

    @Test
    fun thePaymentChoicesFollowTheUserTypeAndACardPaysAtItsOwnTariff() {
        inMilan()
        val marco = driver(withCard = true, credit = 30.0)
        val car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        val choices = toPayment(car)
        // A driver with a card and credit gets two rows: the credit row named by the string
        // resource, then the card's type.
        assertEquals(listOf(car.getString(R.string.ladybugs), "CreditCard"), rows(choices).map { it.title.toString() })
        val byCard = pay(choices, "CreditCard", R.string.start)
        // The card row shows the card's name after a separator, and the tariff row adds "card" to
        // "AC tariff", joined by texts().
        assertEquals(listOf(" |  Card 1111", "AC tariff, card"), texts(byCard))
        idleUntil { marco.active.size == 1 }
        // The session started by card carries the token of the card stored for the driver.
        assertEquals("pm-1", marco.active.single().get("payMethod").asString)

        // The user type changes on the account profile, logging in again refreshes the stored
        // user, and a new PayScreen built for the same connector and station reads the new type.
        marco.profile.addProperty("userType", "Corporate")
        logIn("marco@mail.example", "Charge2024")
        val corporate = PayScreen(car, choices.cp, choices.station)
        assertEquals(listOf(car.getString(R.string.corporate_credit)), rows(corporate).map { it.title.toString() })
        // Corporate credit is paid with the navigation action, so nothing starts; its tariff row
        // has no "card" suffix.
        assertEquals(listOf(car.getString(R.string.corporate_credit), "AC tariff"), texts(pay(corporate, car.getString(R.string.corporate_credit), R.string.navigation)))

        marco.profile.addProperty("userType", "Private")
        marco.profile.addProperty("eomPayment", true)
        logIn("marco@mail.example", "Charge2024")
        // A private driver with end-of-month payment is offered only that one choice.
        assertEquals(listOf(car.getString(R.string.end_of_month)), rows(PayScreen(car, choices.cp, choices.station)).map { it.title.toString() })
    }

    @Test
    fun theCarGuidesToTheStationAndToldWhyAStartIsRefused() {
        inMilan()
        val marco = driver()
        val car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        val choices = toPayment(car)
        // The navigation action asks the host to start a navigation intent instead of charging.
        pay(choices, car.getString(R.string.ladybugs), R.string.navigation)
        val guide = car.startCarAppIntents.single()
        assertEquals(CarContext.ACTION_NAVIGATE, guide.action)
        // The geo URI queries the station's coordinates, followed by its name in parentheses.
        assertEquals("geo:0,0?q=45.4642,9.19(Milano Duomo)", guide.dataString)

        pay(choices, car.getString(R.string.ladybugs), R.string.start)
        // Read anew on each call, because toasts keep arriving while the wait runs.
        val toasts = { car.getCarService(TestAppManager::class.java).toastsShown.map { it.toString() } }
        // This driver() call gives no credit argument, and the start is refused with this toast.
        idleUntil { "Not enough credit" in toasts() }
        // The auto-loading message is the first toast shown, ahead of the refusal.
        assertEquals(car.getString(R.string.auto_loading), toasts().first())
        // A refused start leaves the driver with no active session.
        assertTrue(marco.active.isEmpty())
    }

    @Test
    fun theSessionFollowsTheCarWhileStartedAndRedrawsOnTheAppsBroadcastsWhileResumed() {
        inMilan()
        driver()
        val app = RuntimeEnvironment.getApplication()
        val car = TestCarContext.createCarContext(app)
        val session = connect()
        val controller = SessionController(session, car, Intent()).moveToState(Lifecycle.State.RESUMED)
        // Right after RESUMED the session already holds the position set by inMilan.
        assertEquals(45.4642, session.lastLocation!!.latitude, 0.0)
        // The welcome screen is resumed on its own ScreenController, so templatesReturned records
        // every redraw.
        val welcome = ScreenController(car.getCarService(TestScreenManager::class.java).top).moveToState(Lifecycle.State.RESUMED)
        idleUntil { welcome.templatesReturned.isNotEmpty() }
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        fun moveTo(latitude: Double) = gps.simulateLocation(gpsAt(latitude, 9.19))
        // Counts the templates before and after send, idling the main looper in between, so true
        // means send caused at least one redraw.
        fun redrawsOn(send: () -> Unit): Boolean {
            val before = welcome.templatesReturned.size
            send()
            shadowOf(Looper.getMainLooper()).idle()
            return welcome.templatesReturned.size > before
        }

        moveTo(45.47)
        // Both the global "theme" broadcast and the local "MyData" broadcast redraw while resumed;
        // && skips the second send if the first one fails.
        assertTrue(redrawsOn { app.sendBroadcast(Intent("theme")) } && redrawsOn { LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("MyData")) })
        controller.moveToState(Lifecycle.State.STARTED)
        // Back in STARTED, the theme broadcast no longer redraws the screen.
        assertFalse(redrawsOn { app.sendBroadcast(Intent("theme")) })
        controller.moveToState(Lifecycle.State.CREATED)
        moveTo(45.48)
        // In CREATED the 45.48 fix is ignored, so the last location stays at the 45.47 reported
        // while the session was resumed.
        assertEquals(45.47, session.lastLocation!!.latitude, 0.0)
    }

    @Test
    fun withoutLocationTheCarAsksThePhoneAndMovesOnOnceItIsGranted() {
        driver()
        val app = RuntimeEnvironment.getApplication()
        val car = TestCarContext.createCarContext(app)
        SessionController(connect(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screens = car.getCarService(TestScreenManager::class.java)
        // Without the fine location grant, the session's first screen is PermissionScreen instead
        // of the welcome list.
        val ask = screens.top as PermissionScreen
        (ask.onGetTemplate() as MessageTemplate).actions.first().onClickDelegate!!.sendClick(done)
        // Drains the activities the app started until nextStartedActivity returns null, and keeps
        // the first PermissionActivity; first throws if none was started.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == PermissionActivity::class.java.name }
        val phone = Robolectric.buildActivity(PermissionActivity::class.java, opened).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted on the shadow before the result is delivered, so the shadow
        // and the callback both report it as granted.
        phone.onRequestPermissionsResult(7, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The grant finishes the phone activity and replaces the car's top screen with the welcome
        // list.
        assertTrue(phone.isFinishing && screens.top is WelcomeScreen)
    }
}
