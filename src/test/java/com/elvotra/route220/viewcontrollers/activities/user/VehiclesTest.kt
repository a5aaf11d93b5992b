/*
 * Robolectric tests for the vehicle list, the Autocharge set-up and the Plug&Charge set-up, each
 * checking what the driver record holds once the screens are done. The driver's cars, fobs and
 * flags are set on the record, and logIn is called last so the app loads them. Robolectric only
 * records the intents a screen starts. So a test takes the started intent with awaitStarted,
 * builds that activity itself with Robolectric.buildActivity and, where a result is due, hands it
 * back to the caller with receiveResult. Screens built that way are taken through their lifecycle
 * by hand, which also ends any polling they do.
 */
package com.elvotra.route220.viewcontrollers.activities.user

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.dialogShows
import com.elvotra.route220.dialogShowing
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import com.elvotra.route220.profileHub
import com.elvotra.route220.tap
import com.elvotra.route220.shownTexts
import com.elvotra.route220.logIn
import com.elvotra.route220.next
import com.elvotra.route220.positive
import com.elvotra.route220.swipe
import com.elvotra.route220.rowAt
import com.elvotra.route220.viewcontrollers.activities.user.autocharge.AutochargeStepEndActivity
import com.elvotra.route220.viewcontrollers.activities.user.autocharge.AutochargeStepFourActivity
import com.elvotra.route220.viewcontrollers.activities.user.autocharge.AutochargeStepOneActivity
import com.elvotra.route220.viewcontrollers.activities.user.autocharge.AutochargeStepThreeActivity
import com.elvotra.route220.viewcontrollers.activities.user.autocharge.AutochargeStepTwoActivity
import com.elvotra.route220.viewcontrollers.activities.user.pnc.PncStepEndActivity
import com.elvotra.route220.viewcontrollers.activities.user.pnc.PncStepOneActivity
import com.elvotra.route220.viewcontrollers.activities.user.pnc.PncStepThreeActivity
import com.elvotra.route220.viewcontrollers.activities.user.pnc.PncStepTwoActivity
import com.elvotra.route220.viewcontrollers.fragments.map.DriverScreens
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VehiclesTest : DriverScreens() {

    /**
     * Builds a driver with car 501, which is connected on the server only when connected is true;
     * another adds car 502, which is always connected. logIn comes last so the app loads the cars
     * as set.
     */
    private fun marcoWithACar(connected: Boolean, another: Boolean = false) = driver().apply {
        vehicles += server.backend.json("id" to 501, "name" to "Family car", "brand" to "Fiat", "model" to "500e", "year" to "2023",
            "capacity" to 42.0, "connected" to false, "benomadUid" to "65a1b2c3d4e5f60718293a4b")
        if (connected) server.backend.connectVehicle(501)
        if (another) vehicles += server.backend.json("id" to 502, "name" to "Work van", "brand" to "Renault", "model" to "Zoe", "year" to "2021",
            "capacity" to 52.0, "connected" to false, "benomadUid" to "77c2d3e4f5a6b70819203b5c")
        if (another) server.backend.connectVehicle(502)
        logIn("marco@mail.example", "Charge2024")
    }

    /**
     * The car list's row as rowAt returns it with no index given.
     */
    private fun carRow(cars: Activity): View = rowAt(cars.findViewById(R.id.carsRecyclerView))

    @Test
    fun aVehicleIsConnectedThroughItsMakersPageAndThenShowsItsOwnData() {
        marcoWithACar(connected = false, another = true)
        val cars = fromTheHub("Vehicles", UserCarsActivity::class.java)
        // a car not yet connected offers no charge to be told about
        assertTrue("80%" !in shownTexts(carRow(cars)))
        // Connecting opens the maker's page in UserCarsConnectWebActivity.
        carRow(cars).findViewById<View>(R.id.connectCarButton).performClick()
        val opened = awaitStarted(cars, UserCarsConnectWebActivity::class.java)
        // The started intent is only recorded, so the web screen is built and set up here from it.
        val web = Robolectric.buildActivity(UserCarsConnectWebActivity::class.java, opened).setup().get()
        val page = web.findViewById<WebView>(R.id.webView)
        // The address the page ends on is the last loaded address plus /complete.
        val complete = shadowOf(page).lastLoadedUrl + "/complete"
        // The maker's page ends on its /complete address; the web view hands its body to the app.
        val body = URL(complete).readText().substringAfter("<body>").substringBefore("</body>")
        // Reporting that address as visited makes the screen ask the page for its body, which the
        // next line waits for.
        shadowOf(page).webViewClient.doUpdateVisitedHistory(page, complete, false)
        idleUntil { shadowOf(page).lastEvaluatedJavascriptCallback != null }
        // The body is sent as a JSON string, the form in which evaluateJavascript hands a result
        // back.
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(Gson().toJson(body))
        idleUntil { web.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        // The screen returns the car's benomadUid as vehicleId.
        assertEquals("65a1b2c3d4e5f60718293a4b", shadowOf(web).resultIntent.getStringExtra("vehicleId"))
        // The result is delivered to the car list by hand, as Android would do on return.
        shadowOf(cars).receiveResult(opened, Activity.RESULT_OK, shadowOf(web).resultIntent)
        // The first car now shows its fetched battery level, 64%, and with it its other values,
        // including the 80% choice that was missing before.
        idleUntil { carRow(cars).findViewById<TextView>(R.id.battery_value).text.toString() == "64%" }
        assertTrue(shownTexts(carRow(cars)).containsAll(listOf("Odometer (km)", "23k", "Range (km)", "312", "80%")))
        // Row 1 is laid out only after scrolling to it.
        val list = cars.findViewById<RecyclerView>(R.id.carsRecyclerView).apply { scrollToPosition(1) }
        val van = rowAt(list, 1)
        // The second car's values differ from the first car's, so each row shows its own car's
        // data.
        assertEquals(listOf("38%", "81k", "121"), listOf(R.id.battery_value, R.id.odometer_value, R.id.range_value).map { van.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun theChargeToBeToldAboutIsKeptForAConnectedVehicle() {
        val marco = marcoWithACar(connected = true)
        val cars = fromTheHub("Vehicles", UserCarsActivity::class.java)
        // The segment holds the charge level to be told about, and tab 1 is 80%.
        val tabs = carRow(cars).findViewById<TabLayout>(R.id.notificationSocSegment)
        tabs.getTabAt(1)!!.select()
        // Waits until the record holds 80; a JSON null counts as not set.
        idleUntil { marco.vehicles.single().get("notificationSoc")?.takeIf { !it.isJsonNull }?.asInt == 80 }
        tabs.getTabAt(0)!!.select()
        // isJsonNull != false is true both when the property is missing, where the call gives
        // null, and when it is JSON null, so either counts as cleared.
        idleUntil { marco.vehicles.single().get("notificationSoc")?.isJsonNull != false }
    }

    @Test
    fun eachCarKeepsItsOwnChargeToBeToldAboutAndItsChargingStateWhileTheListScrolls() {
        val marco = driver().apply {
            // Eight cars, ids 741 to 748, so rows get reused while the list scrolls.
            for (id in 741..748) vehicles += server.backend.json("id" to id, "name" to "Car $id", "brand" to "Fiat", "model" to "500e",
                "year" to "2023", "capacity" to 42.0, "connected" to false, "benomadUid" to "65a1b2c3d4e5f60718293a4b")
            // Only the first car starts with an 80 to be told about.
            vehicles.first().addProperty("notificationSoc", 80)
            for (id in 741..748) server.backend.connectVehicle(id)
            // Only the first car's real-time data says it is charging; this runs after the connect
            // loop and edits that car's realTimeLastData.
            vehicles.first().getAsJsonObject("realTimeLastData").addProperty("isCharging", true)
            logIn("marco@mail.example", "Charge2024")
        }
        val cars = fromTheHub("Vehicles", UserCarsActivity::class.java)
        val list = cars.findViewById<RecyclerView>(R.id.carsRecyclerView)
        // row by row down and up again: rows scrolled away are bound again to other cars
        fun scroll(positions: List<Int>) = positions.map { list.scrollToPosition(it); rowAt(list, it).findViewById<TextView>(R.id.battery_desc).text.toString() }
        // only the first car is charging
        assertEquals(listOf("Charging") + List(14) { "" }, scroll((0..7) + (7 downTo 1)))
        // Taps 80% on the second car's row.
        tap(rowAt(list, 1), "80%")
        fun socs() = marco.vehicles.map { it.get("notificationSoc")?.takeIf { !it.isJsonNull }?.asInt }
        idleUntil { socs()[1] == 80 }
        // The first car keeps its 80, the second now has 80, and the other six stay unset.
        assertEquals(listOf(80, 80, null, null, null, null, null, null), socs())
        // the tapped limit is still the row's when it is bound again
        scroll((2..7) + (7 downTo 1))
        // Row 1 still has tab 1 selected after being scrolled away and back.
        assertEquals(1, rowAt(list, 1).findViewById<TabLayout>(R.id.notificationSocSegment).selectedTabPosition)
        // Only the tap sent a request, and binding the rows again sent none.
        assertEquals(1, server.requests.count { it.endsWith("setVehicleNotificationSoc") })
    }

    @Test
    fun autochargeIsSetUpAtTheStationWhereTheCarIsPluggedIn() {
        // betaFeatures is set on the profile before logIn, and the test then reaches Autocharge
        // from the hub.
        val marco = driver().apply { profile.addProperty("betaFeatures", true); logIn("marco@mail.example", "Charge2024") }
        // Sets the device location that the directions link below starts from.
        inMilan()
        val autocharge = fromTheHub("Autocharge", UserAutochargeActivity::class.java)
        autocharge.findViewById<View>(R.id.configureAutoCharge).performClick()
        val one = next(autocharge, AutochargeStepOneActivity::class.java)
        val stations = one.findViewById<ListView>(R.id.stationsList)
        // Three stations are listed, and the one whose text names Navigli is clicked.
        idleUntil { stations.count == 3 }
        shadowOf(stations).performItemClick((0 until stations.count).first { "Navigli" in stations.getItemAtPosition(it).toString() })
        val two = next(one, AutochargeStepTwoActivity::class.java)
        two.findViewById<View>(R.id.drive_button).performClick()
        idleUntil { dialogShows("Google Maps") }
        (dialogShowing("Google Maps") as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        // The directions link goes from the device location to the chosen station.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=45.4642,9.19&destination=45.452,9.175&travelmode=driving&waypoints=",
            awaitStarted(two, Intent.ACTION_VIEW).dataString)
        two.findViewById<View>(R.id.done_button).performClick()
        // Pressing done while still away from the station only shows this alert.
        idleUntil { dialogShows("Drive to the station first: the set-up goes on when you are there.") }
        // Exactly one copy of that alert is showing.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && "Drive to the station first: the set-up goes on when you are there." in shownTexts(it.window!!.decorView) })
        // Standing at the station's own coordinates lets the same button move on to step three.
        standAt(45.452, 9.175)
        two.findViewById<View>(R.id.done_button).performClick()
        val three = next(two, AutochargeStepThreeActivity::class.java)
        three.findViewById<View>(R.id.done_button).performClick()
        // Step four is built from its started intent and set up, so its polling runs.
        val four = Robolectric.buildActivity(AutochargeStepFourActivity::class.java, awaitStarted(three, AutochargeStepFourActivity::class.java)).setup()
        // Waits until the server holds station 103 among those listened to for this driver.
        idleUntil { 103 in marco.listenStations }
        // Plugging in with an id ends the set-up and stores that id, prefixed with Vid:, among the
        // fobs.
        server.backend.plugIn(103, "0A1B2C3D")
        next(four.get(), AutochargeStepEndActivity::class.java)
        assertTrue("Vid:0A1B2C3D" in marco.rfids)
        // gone as Android ends a finished screen, its polling stops and calls back into no later test
        four.pause().stop().destroy()
        // idleUntil with a condition that never holds runs the looper until its limit of 1 000,
        // and runCatching drops the timeout failure.
        runCatching { idleUntil(1_000) { false } }
    }

    @Test
    fun anAutochargeCarIsRemovedWithASwipeAndOnlyCarsAreListed() {
        val marco = driver().apply {
            profile.addProperty("betaFeatures", true)
            // An ordinary fob and a Vid: entry; only the latter is listed as a car.
            rfids += listOf("RF-0001", "Vid:0A1B2C3D")
            logIn("marco@mail.example", "Charge2024")
        }
        val autocharge = fromTheHub("Autocharge", UserAutochargeActivity::class.java)
        val rows = autocharge.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { rows.adapter?.itemCount == 1 }
        // the password changed on another device: the server refuses and the car comes back
        marco.password = "Changed2025"
        swipe(rows, 0)
        positive()
        // The refused delete shows Session expired, and the row comes back.
        idleUntil { dialogShows("Session expired") && rows.adapter?.itemCount == 1 }

        marco.password = "Charge2024"
        // With the password restored, the same swipe succeeds and the screen finishes.
        swipe(rows, 0)
        positive()
        idleUntil { autocharge.isFinishing }
        // Only the ordinary fob is left.
        assertEquals(listOf("RF-0001"), marco.rfids)
    }

    @Test
    fun plugAndChargeIsSetUpWithTheCarsContractIdAndBothFieldsAreAskedFor() {
        val marco = driver()
        launchApp()
        val hub = profileHub()
        hub.tap("Plug&Charge")
        // The controller is kept so the Plug&Charge screen can be taken through its lifecycle
        // later.
        val screen = Robolectric.buildActivity(UserPncActivity::class.java, awaitStarted(hub, UserPncActivity::class.java)).setup()
        val pnc = screen.get()
        pnc.findViewById<View>(R.id.configurePnc).performClick()
        val one = next(pnc, PncStepOneActivity::class.java)
        one.findViewById<View>(R.id.done_button).performClick()
        val two = next(one, PncStepTwoActivity::class.java)
        two.findViewById<View>(R.id.done_button).performClick()
        val three = next(two, PncStepThreeActivity::class.java)
        three.findViewById<View>(R.id.done_button).performClick()
        // Pressing done with both fields empty sets each layout's error to its placeholder text,
        // so both fields are asked for.
        assertEquals(listOf(three.getString(R.string.placeholder_pnc_pcid), three.getString(R.string.placeholder_pnc_label)),
            listOf(R.id.pcid_text_layout, R.id.label_text_layout).map { three.findViewById<com.google.android.material.textfield.TextInputLayout>(it).error.toString() })
        three.findViewById<EditText>(R.id.pcid_text).setText("IT-PCID-0042")
        three.findViewById<EditText>(R.id.label_text).setText("Family car")
        // With both fields filled, the set-up moves on to the end step and the label reaches the
        // record.
        three.findViewById<View>(R.id.done_button).performClick()
        next(three, PncStepEndActivity::class.java)
        assertEquals("Family car", marco.pnc!!.get("label").asString)
        // back on the Plug&Charge screen, the new contract shows
        screen.pause().stop().restart().start().resume()
        idleUntil { pnc.findViewById<TextView>(R.id.pncLabel).text.toString() == "Family car" }
    }
}
