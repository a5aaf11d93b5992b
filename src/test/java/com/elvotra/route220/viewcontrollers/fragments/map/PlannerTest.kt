/*
 * Drives the route planner end to end under Robolectric. Each test calls inMilan and driver,
 * launches the app, opens a planner form from the map, picks places and a car, and reads the
 * results sheet the map then shows. Every hop between screens is replayed by hand: awaitStarted
 * returns the intent the caller started, Robolectric builds the asked screen from that intent, the
 * test makes its choice there, and shadowOf(caller).receiveResult feeds the screen's result code
 * and intent back. A helper therefore works only after the tap that starts its screen, and results
 * needs the intent that started the form to hand the form's answer to the map. Stops and advanced
 * options are read back with RoutePayload().load on the screen concerned.
 */
package com.elvotra.route220.viewcontrollers.fragments.map

import android.app.Activity
import java.util.Date
import com.elvotra.route220.models.responses.planner.BeNomadPlannerResponse
import com.elvotra.route220.models.responses.planner.Trips
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.tap
import com.elvotra.route220.type
import com.elvotra.route220.awaitStarted
import com.elvotra.route220.dialogShows
import com.elvotra.route220.dialogShowing
import com.elvotra.route220.idleUntil
import com.elvotra.route220.launchApp
import android.widget.TextView
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import com.elvotra.route220.shownTexts
import com.elvotra.route220.rowAt
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerCarsActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerTripsActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerConnectorsActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerEmxFormActivity
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerFormAdvancedActivity
import com.elvotra.route220.models.requests.planner.RoutePayload
import com.elvotra.route220.models.requests.planner.DrivingStyle
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
import com.elvotra.route220.viewcontrollers.activities.planner.PlannerFormActivity
import com.elvotra.route220.viewcontrollers.activities.search.SearchActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlannerTest : DriverScreens() {

    /** [from] asked for a place: the search screen it opened finds [name] and hands back the first match. */
    private fun pickPlace(from: Activity, name: String) {
        // The intent the form started for the search screen; building SearchActivity from it gives
        // that screen the same extras the app sent.
        val asked = awaitStarted(from, SearchActivity::class.java)
        val search = Robolectric.buildActivity(SearchActivity::class.java, asked).setup().get()
        // The query goes into the one EditText inside the fragment container; single() throws if
        // the search layout holds none or several.
        search.findViewById<ViewGroup>(R.id.fragment_container).allViews.filterIsInstance<EditText>().single().setText(name)
        val list = search.findViewById<ViewGroup>(R.id.fragment_container).allViews.filterIsInstance<ListView>().single()
        // Reads the adapter again on each call, because matches arrive after the text is set;
        // gives the first row whose text starts with the name, so a row reading "Verona Porta
        // Nuova" would also match "Verona".
        fun match() = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString().startsWith(name) }
        // Waits until the list holds a match; the click below calls match() again and expects it
        // still there.
        idleUntil { match() != null }
        // The row click is what makes the search screen set its result, which is read right after.
        list.performItemClick(list, match()!!, 0)
        // Hands the search screen's result to from as if it had finished; without this the form
        // never learns the picked place.
        shadowOf(from).receiveResult(asked, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    }

    /** [from] asked for a screen of [type] that hands back a choice: the row [position] of its list is chosen. */
    private fun <T : Activity> choose(from: Activity, type: Class<T>, position: Int = 0): T {
        // As in pickPlace, the asked intent both builds the screen and is the request the result
        // is delivered under.
        val asked = awaitStarted(from, type)
        val screen = Robolectric.buildActivity(type, asked).setup().get()
        // rowAt gives the view of the row at position; clicking it is the choice, and the screen
        // sets its result from it.
        rowAt(screen.findViewById(R.id.recyclerView), position).performClick()
        shadowOf(from).receiveResult(asked, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Returned so a test can still read the chosen screen, as the saved-trips test reads its
        // list.
        return screen
    }

    /** The planner form opened from the map's plan button, with where to start and where to go picked. */
    private fun plannerForm(main: MainActivity, to: String): Pair<Intent, PlannerFormActivity> {
        main.markerIds()
        // The plan button starts PlannerFormActivity for a result; awaitStarted then finds that
        // intent.
        main.findViewById<View>(R.id.btnEmxPlan).performClick()
        val asked = awaitStarted(main, PlannerFormActivity::class.java)
        val form = Robolectric.buildActivity(PlannerFormActivity::class.java, asked).setup().get()
        // The start is always Milano; only the destination varies from test to test.
        form.tap("Start from")
        pickPlace(form, "Milano")
        form.tap("Destination")
        pickPlace(form, to)
        // The intent travels with the form because results needs it to hand the form's answer back
        // to main.
        return asked to form
    }

    /** [form] gets a new stop row, and the place search of that row finds [name]. */
    private fun addStop(form: Activity, name: String) {
        // The tap on "Choose a stop" goes by the text shown, so it reaches a stop row that has no
        // place yet and opens its place search.
        form.tap("Add stop")
        form.tap("Choose a stop")
        pickPlace(form, name)
    }

    /** The stop row at [position] of [form] is tapped, and its place search finds [name]. */
    private fun changeStop(form: Activity, position: Int, name: String) {
        // The row is tapped by the text its button shows now, the place picked on it earlier, so
        // the search opens for that row.
        form.tap(rowAt(form.findViewById(R.id.waypointsContainer), position).findViewById<TextView>(R.id.waypointButton).text.toString())
        pickPlace(form, name)
    }

    /** The stops [form] keeps for the planner, by their first word. */
    private fun stops(form: Activity) = RoutePayload().load(form).let { it.waypoints.orEmpty().map { it.placeName!!.substringBefore(",") } to it.vias?.size }

    /** [form] has planned: its answer handed back to the map, the results sheet it opens. */
    private fun results(main: MainActivity, asked: Intent, form: Activity): View {
        // The form finishes once it has planned; its result is read only then.
        idleUntil { form.isFinishing }
        // main receives the plan under the request it made and opens the results sheet from it.
        shadowOf(main).receiveResult(asked, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        return main.sheet("PlannerResultsFragment")
    }

    /** On [form] the first car is chosen and the trip planned: the results sheet it opens. */
    private fun planWithTheFirstCar(main: MainActivity, asked: Intent, form: Activity): View {
        // The car must be chosen before planning: without one the form shows a message and stays
        // open, as the test without a car checks.
        form.tap("Choose your car")
        choose(form, PlannerCarsActivity::class.java)
        form.tap("Plan the trip")
        return results(main, asked, form)
    }

    /** The advanced options [form] opens on a tap, with what [form] asked for to hand them back by. */
    private fun advancedOptions(form: Activity): Pair<Intent, PlannerFormAdvancedActivity> {
        // The asked intent is returned with the screen because leave needs it to answer the form.
        form.tap("Advanced options")
        val asked = awaitStarted(form, PlannerFormAdvancedActivity::class.java)
        return asked to Robolectric.buildActivity(PlannerFormAdvancedActivity::class.java, asked).setup().get()
    }

    /** The advanced options asked for by [asked] are left, and [form] gets them back. */
    private fun leave(advanced: Activity, form: Activity, asked: Intent) {
        // The form gets RESULT_CANCELED and no data, so whatever it shows about the options
        // afterwards comes from what the advanced screen stored, not from a result.
        advanced.finish()
        shadowOf(form).receiveResult(asked, Activity.RESULT_CANCELED, null)
    }

    /** The picker that a tap on [shown] opens on [screen], switched to typing by its [mode] button. */
    private fun typingPicker(screen: AppCompatActivity, shown: String, mode: Int): View {
        // Tapping the button that shows this text opens a picker as a DialogFragment.
        screen.tap(shown)
        // Idling the main looper runs the fragment transaction, so the dialog exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The picker is found by the fragment tag "tag"; its dialog window's decor view holds the
        // picker's views.
        return (screen.supportFragmentManager.findFragmentByTag("tag") as DialogFragment).dialog!!.window!!.decorView.also {
            // The mode button swaps the calendar or clock for text fields that type can fill; the
            // idle after it lets the swap finish.
            it.findViewById<View>(mode).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }


    @Test
    fun aTripPlannedFromTheMapShowsItsChargingStopsAndGoesToANavigator() {
        inMilan()
        // The driver is kept to read the telemetry events recorded for it at the end.
        val marco = driver(withCard = true)
        val main = launchApp()
        val (asked, form) = plannerForm(main, "Venezia")
        form.tap("Choose your car")
        choose(form, PlannerCarsActivity::class.java)
        // Choosing row 0 of the car list shows that car's name on the form.
        assertEquals("Fiat 500e", form.findViewById<TextView>(R.id.carText).text.toString())
        form.tap("Plan the trip")
        val sheet = results(main, asked, form)
        // With one charging stop the timeline holds three rows; the leg test reads all rows but
        // the last as driving legs.
        assertEquals("1 stops", sheet.findViewById<TextView>(R.id.numberOfStops).text.toString())
        assertTrue("85 kW DC" in shownTexts(sheet))
        assertEquals(3, sheet.findViewById<RecyclerView>(R.id.timelineContainer).adapter!!.itemCount)
        // The plan is also drawn on the map: its style gains this line source.
        assertTrue(main.map().style!!.getSource("planner-line-source") != null)
        // A one-item list: planning once records exactly one telemetry event and nothing else.
        assertEquals(listOf("BeNomad Planner x evway"), marco.telemetry)

        // The navigator button asks which app to open; the first item of that list is chosen.
        sheet.findViewById<View>(R.id.buttonOpenInNav).performClick()
        idleUntil { dialogShows("Google Maps") }
        (dialogShowing("Google Maps") as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        // awaitStarted also takes an action, giving the ACTION_VIEW intent main started.
        val maps = awaitStarted(main, Intent.ACTION_VIEW)
        // The intent is bound to the maps app's package, so only that app can open it.
        assertEquals("com.google.android.apps.maps", maps.`package`)
        // Origin and destination are the coordinates of the two picked places; the stops go in a
        // waypoints parameter, which must be present and must not end empty.
        assertTrue(maps.dataString!!.startsWith("https://www.google.com/maps/dir/?api=1&origin=45.4642,9.19&destination=45.4408,12.3155") &&
            maps.dataString!!.contains("&waypoints=") && !maps.dataString!!.endsWith("waypoints="))
    }

    @Test
    fun aPlannedTripIsSavedBesideTheSavedOnesAndLoadedAgain() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        // A trip saved beforehand, so the saved list must keep it beside the new trip rather than
        // lose it.
        Trips().apply { items += BeNomadPlannerResponse(name = "To the lake", date = Date(), logTag = "lake") }.save(main)
        // var because the second half opens a new form under a new request.
        var (asked, form) = plannerForm(main, "Verona")
        val sheet = planWithTheFirstCar(main, asked, form)
        sheet.findViewById<View>(R.id.cardSaveTrip).performClick()
        // getLatestDialog returns the dialog shown last, the one asking for the trip's name.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.textValue).setText("To the Arena")
        dialog.findViewById<View>(R.id.save).performClick()
        // The confirmation dialog, titled by this string, shows the save went through.
        idleUntil { dialogShows(main.getString(R.string.alert_yes_saved_trip_title)) }

        // The sheet is closed and a fresh form opened with no places picked, so the saved trip
        // alone must bring them back.
        sheet.findViewById<View>(R.id.closeButton).performClick()
        main.findViewById<View>(R.id.btnEmxPlan).performClick()
        asked = awaitStarted(main, PlannerFormActivity::class.java)
        form = Robolectric.buildActivity(PlannerFormActivity::class.java, asked).setup().get()
        form.tap("Saved trips")
        // Row 1 is the second trip listed; the check below that the results start from Verona
        // shows it is the one saved here.
        val trips = choose(form, PlannerTripsActivity::class.java, position = 1)
        assertTrue(shownTexts(trips.findViewById(R.id.recyclerView)).containsAll(listOf("To the lake", "To the Arena")))
        // Picking a saved trip makes the form finish with it, so results reads the sheet as after
        // planning.
        val again = results(main, asked, form)
        assertTrue(shownTexts(again).any { it.startsWith("Verona") })
    }

    @Test
    fun eachStopRowKeepsThePlacePickedOnItAndTheLegsAddUpToTheTrip() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        val (asked, form) = plannerForm(main, "Venezia")
        // Torino and Brescia are added in turn, then row 1, Brescia, is changed to Verona.
        addStop(form, "Torino")
        addStop(form, "Brescia")
        changeStop(form, 1, "Verona")
        // stops gives each stop's text before its first comma, with the vias count: two of each
        // once Brescia is replaced, not three.
        assertEquals(listOf("Torino", "Verona") to 2, stops(form))
        val rows = form.findViewById<RecyclerView>(R.id.waypointsContainer)
        assertEquals(2, rows.adapter!!.itemCount)
        // Rows keep the order they were added in, the changed one in Brescia's place.
        assertEquals(listOf("Torino", "Verona"), (0..1).map { rowAt(rows, it).findViewById<TextView>(R.id.waypointButton).text.toString().substringBefore(",") })
        val sheet = planWithTheFirstCar(main, asked, form)
        // each driving card holds its own leg: the legs add up to the trip's distance and driving time, each km and minute cut
        fun minutes(text: String) = text.split("h ").let { it[0].toInt() * 60 + it[1].removeSuffix("m").toInt() }
        val timeline = sheet.findViewById<RecyclerView>(R.id.timelineContainer)
        // Every row but the last is read as a leg; scrollToPosition brings the row on screen so
        // rowAt can find its view.
        val legs = (0 until timeline.adapter!!.itemCount - 1).map { position -> timeline.scrollToPosition(position)
            // A row reading "123 km" and "1h 05m" gives (123, 65): minutes splits at "h " and
            // drops the "m".
            rowAt(timeline, position).let { it.findViewById<TextView>(R.id.drivingDistanceLabel).text.removeSuffix(" km").toString().toInt() to minutes(it.findViewById<TextView>(R.id.drivingDurationLabel).text.toString()) } }
        // Milano, Torino, Verona, Venezia make three legs at least, more if charging stops split
        // them; each leg must be longer than zero.
        assertTrue(legs.toString(), legs.size >= 3 && legs.all { it.first > 0 && it.second > 0 })
        // The total reads like "512km"; the delta is the leg count, because each cut leg loses
        // less than one km, so three legs may sum up to 3 less than the total.
        assertEquals(sheet.findViewById<TextView>(R.id.totalDistance).text.removeSuffix("km").toString().toDouble(), legs.sumOf { it.first }.toDouble(), legs.size.toDouble())
        // The same for time: each leg's minutes are cut, so the sum may fall short by up to one
        // minute per leg.
        assertEquals(minutes(sheet.findViewById<TextView>(R.id.drivingDuration).text.toString()).toDouble(), legs.sumOf { it.second }.toDouble(), legs.size.toDouble())
    }

    @Test
    fun aTripWithNoChargingStopShowsTheWholeJourneyAsTheStartRowsLeg() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        val (asked, form) = plannerForm(main, "Bergamo")
        val sheet = planWithTheFirstCar(main, asked, form)
        assertEquals("0 stops", sheet.findViewById<TextView>(R.id.numberOfStops).text.toString())
        // Row 0 is the start row; with no stop its driving leg is the whole journey.
        val start = rowAt(sheet.findViewById(R.id.timelineContainer), 0)
        // The total reads like "48km" and the row like "48 km", so a space goes before "km" before
        // they are compared.
        assertEquals(sheet.findViewById<TextView>(R.id.totalDistance).text.toString().replace("km", " km"), start.findViewById<TextView>(R.id.drivingDistanceLabel).text.toString())
        assertEquals(sheet.findViewById<TextView>(R.id.drivingDuration).text.toString(), start.findViewById<TextView>(R.id.drivingDurationLabel).text.toString())
    }

    @Test
    fun aTripWithoutACarGetsThePlannersReason() {
        inMilan()
        driver(withCard = true)
        val (_, form) = plannerForm(launchApp(), "Verona")
        // No car was chosen before this tap.
        form.tap("Plan the trip")
        idleUntil { dialogShows("Choose a vehicle.") }
        // The message leaves the form open rather than finishing it.
        assertTrue(!form.isFinishing)
    }

    @Test
    fun theConnectorsChosenInTheAdvancedOptionsAreKeptAndChooseTheStops() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        val (planned, form) = plannerForm(main, "Venezia")
        val (advancedAsked, advanced) = advancedOptions(form)
        // In the advanced screen, Connectors starts the connector list for a result.
        advanced.tap("Connectors")
        val asked = awaitStarted(advanced, PlannerConnectorsActivity::class.java)
        val connectors = Robolectric.buildActivity(PlannerConnectorsActivity::class.java, asked).setup().get()
        val list = connectors.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows are bound only after the list loads; waiting for the first holder lets them be
        // read.
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        // The Type 2 row is found by its text, not by position, so the list order does not matter;
        // first() throws if no row shows it.
        val type2 = (0 until list.adapter!!.itemCount).first { "Type 2" in shownTexts(list.findViewHolderForAdapterPosition(it)!!.itemView) }
        list.findViewHolderForAdapterPosition(type2)!!.itemView.performClick()
        // Unlike in choose, the result is read only after leaving with back, which is when this
        // screen hands back the marked types.
        connectors.onBackPressed()
        shadowOf(advanced).receiveResult(asked, shadowOf(connectors).resultCode, shadowOf(connectors).resultIntent)
        // The advanced screen now lists the chosen type.
        assertTrue("Type 2" in shownTexts(advanced.window.decorView))
        advanced.tap("Sport")
        // Already stored while the advanced screen is open: connector type 2 and the sport driving
        // style.
        RoutePayload().load(advanced).let { assertEquals(listOf(2) to DrivingStyle.TypeOfDrivingStyle.SPORT, it.connectorTypes to it.drivingStyle.mode) }
        leave(advanced, form, advancedAsked)
        // The form's advanced line turns to its "yes" text, which can only come from the stored
        // options since leave hands back no data.
        assertEquals(form.getString(R.string.route_advanced_options_desc_yes), form.findViewById<TextView>(R.id.advancedOptionDesc).text.toString())
        // with Type 2 alone the stop is an AC connector, where without a choice the car's fast DC one serves
        val stops = shownTexts(planWithTheFirstCar(main, planned, form))
        // Verona's stop with a 22 kW AC connector shows that the connector choice reached the
        // planner.
        assertTrue(stops.toString(), "Piazza Bra Verona" in stops && "22 kW AC" in stops)
    }

    @Test
    fun theDepartureAndEndPickedInTheAdvancedOptionsAreShownAndTheDepartureIsPlanned() {
        inMilan()
        driver(withCard = true)
        val main = launchApp()
        val (planned, form) = plannerForm(main, "Bergamo")
        fun shownDeparture(screen: Activity) = listOf(R.id.startDateButton, R.id.startTimeButton).joinToString(" ") { screen.findViewById<TextView>(it).text }
        // var because the advanced screen is opened twice more below.
        var (asked, advanced) = advancedOptions(form)
        // the time picker opens at the time the screen showed when it opened; each field is tapped within itself, as the minute may read as the hour
        val (hour, minute) = advanced.findViewById<TextView>(R.id.startTimeButton).text.split(":")
        // the last days of December are shown in their own year
        typingPicker(advanced, "--/--/--", R.id.mtrl_picker_header_toggle).let { type(it, "12/29/2026"); tap(it, "OK") }
        assertEquals("2026-12-29", advanced.findViewById<TextView>(R.id.endDateButton).text.toString())
        // The 23rd of next month, a departure date that is always after today.
        val next = Calendar.getInstance().apply { add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 23) }.time
        // The start date button is tapped by the date it shows now, and the new date is typed
        // month first.
        typingPicker(advanced, advanced.findViewById<TextView>(R.id.startDateButton).text.toString(), R.id.mtrl_picker_header_toggle)
            .let { type(it, SimpleDateFormat("MM/dd/yyyy", Locale.US).format(next)); tap(it, "OK") }
        // The time button opens a clock; its mode button swaps in hour and minute fields.
        typingPicker(advanced, advanced.findViewById<TextView>(R.id.startTimeButton).text.toString(), R.id.material_timepicker_mode_button)
            .let { tap(it.findViewById(R.id.material_hour_text_input), hour); type(it, "17")
                // Each field is tapped by the value it holds and overwritten; OK sets 17:45.
                tap(it.findViewById(R.id.material_minute_text_input), minute); type(it, "45"); tap(it, "OK") }
        val departure = shownDeparture(advanced)
        // shownDeparture joins the date and time buttons with a space, so the time part must read
        // 17:45.
        assertTrue(departure, departure.endsWith(" 17:45"))
        leave(advanced, form, asked)
        // Reopened to check the departure is kept after the screen was left and opened again.
        advancedOptions(form).let { asked = it.first; advanced = it.second }
        assertEquals(departure, shownDeparture(advanced))
        // a cleared end date stays cleared
        tap(advanced.findViewById<View>(R.id.clearEndDate).parent as View, "Clear")
        leave(advanced, form, asked)
        advancedOptions(form).let { asked = it.first; advanced = it.second }
        // The end date shows empty again after reopening.
        assertEquals("--/--/--", advanced.findViewById<TextView>(R.id.endDateButton).text.toString())
        leave(advanced, form, asked)
        // planned is the form's first request, which results needs to hand the plan to main.
        planWithTheFirstCar(main, planned, form)
        // The form hands back the planner's answer as JSON in the "BenomadResponse" extra.
        val journey = Gson().fromJson(shadowOf(form).resultIntent.getStringExtra("BenomadResponse"), BeNomadPlannerResponse::class.java).journey!!
        // departureTime is in seconds, so times 1000 gives millis; formatted the way
        // shownDeparture reads, in the JVM's default zone, it must equal the picked departure.
        assertEquals(departure, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date((journey.departureTime!! * 1000).toLong())))
    }

    @Test
    fun aPlaceFoundOnTheMapIsPlannedToInTheEmxForm() {
        inMilan()
        val marco = driver(withCard = true)
        val main = launchApp()
        main.markerIds()
        // The map's search card starts the same search screen that pickPlace answers.
        main.findViewById<View>(R.id.searchCard).performClick()
        pickPlace(main, "Venezia")
        // The place sheet's plan button opens the other planner form, PlannerEmxFormActivity.
        main.sheet("PlaceNameFragment").findViewById<View>(R.id.plan).performClick()
        val asked = awaitStarted(main, PlannerEmxFormActivity::class.java)
        val form = Robolectric.buildActivity(PlannerEmxFormActivity::class.java, asked).setup().get()
        // The destination comes prefilled from the place found on the map.
        assertTrue(form.findViewById<TextView>(R.id.destinationButton).text.startsWith("Venezia"))
        addStop(form, "Brescia")
        // Row 0, Brescia, is changed to Verona, leaving one stop.
        changeStop(form, 0, "Verona")
        assertEquals(listOf("Verona") to 1, stops(form))
        assertEquals("1 stops", planWithTheFirstCar(main, asked, form).findViewById<TextView>(R.id.numberOfStops).text.toString())
        // As from the plan button, planning records exactly one telemetry event.
        assertEquals(listOf("BeNomad Planner x evway"), marco.telemetry)
    }
}
