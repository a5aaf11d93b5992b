package com.elvotra.route220.services

import android.content.Intent
import androidx.car.app.OnDoneCallback
import android.Manifest
import android.content.pm.PackageManager
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import com.elvotra.route220.viewcontrollers.activities.PermissionActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.elvotra.route220.idleUntil
import com.elvotra.route220.viewcontrollers.fragments.map.DriverScreens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarScreensTest : DriverScreens() {

    private val done = object : OnDoneCallback {
        override fun onSuccess(response: Bundleable?) {}
        override fun onFailure(response: Bundleable) {}
    }

    private fun rows(screen: androidx.car.app.Screen) = (screen.onGetTemplate() as ListTemplate).singleList!!.items.map { it as Row }

    @Test
    fun theCarListsTheStationsAroundAndStartsChargingOnAConnector() {
        inMilan()
        val marco = driver(credit = 30.0)
        val car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        SessionController(EvwayMapSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screens = car.getCarService(TestScreenManager::class.java)
        val welcome = screens.top as WelcomeScreen
        idleUntil { (welcome.onGetTemplate() as ListTemplate).singleList != null }
        val duomo = rows(welcome).first { it.title.toString() == "Milano Duomo" }
        duomo.onClickDelegate!!.sendClick(done)
        idleUntil { (welcome.onGetTemplate() as ListTemplate).title.toString() == "Milano Duomo" }
        rows(welcome).first().onClickDelegate!!.sendClick(done)
        val pay = screens.top as PayScreen
        rows(pay).first().onClickDelegate!!.sendClick(done)
        val start = screens.top as StartCheckDetailsScreen
        (start.onGetTemplate() as PaneTemplate).pane.actions.first { it.title.toString() == start.carContext.getString(com.elvotra.route220.R.string.start) }
            .onClickDelegate!!.sendClick(done)
        idleUntil { marco.active.size == 1 }
    }

    @Test
    fun withoutLocationTheCarAsksThePhoneAndMovesOnOnceItIsGranted() {
        driver()
        val app = RuntimeEnvironment.getApplication()
        val car = TestCarContext.createCarContext(app)
        SessionController(EvwayMapSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screens = car.getCarService(TestScreenManager::class.java)
        val ask = screens.top as PermissionScreen
        (ask.onGetTemplate() as MessageTemplate).actions.first().onClickDelegate!!.sendClick(done)
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == PermissionActivity::class.java.name }
        val phone = Robolectric.buildActivity(PermissionActivity::class.java, opened).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        phone.onRequestPermissionsResult(7, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(phone.isFinishing && screens.top is WelcomeScreen)
    }
}
