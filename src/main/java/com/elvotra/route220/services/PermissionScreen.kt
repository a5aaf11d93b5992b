/*
 * Tells the driver that location permission is needed and offers two actions: cancel ends the car
 * app, and the primary one, usable only while parked, opens PermissionActivity on the phone. A
 * ResultReceiver travels with the intent. When it gets a bundle whose "granted" flag is true, the
 * session binds its location service and WelcomeScreen is pushed. Nothing changes on the car
 * screen when permission is refused.
 */
package com.elvotra.route220.services

import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Template
import com.elvotra.route220.R
import com.elvotra.route220.viewcontrollers.activities.PermissionActivity

class PermissionScreen(ctx: CarContext, val session: EvwayMapSession) : Screen(ctx) {
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder(
            carContext.getString(R.string.auto_location_permission_needed)
        ).setTitle(carContext.getString(R.string.app_name))
            .setHeaderAction(
                Action.APP_ICON
            ).addAction(
                Action.Builder().setTitle(carContext.getString(R.string.grant_on_phone))
                    .setBackgroundColor(CarColor.PRIMARY).setOnClickListener(
                        ParkedOnlyOnClickListener.create{
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from the car context, not from an activity.
                            val intent = Intent(
                                carContext, PermissionActivity::class.java
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
                                "result_receiver",
                                object : ResultReceiver(null) {
                                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                                        // Only the "granted" flag decides the outcome. resultCode
                                        // is ignored, and a false flag leaves this screen showing.
                                        if (resultData!!.getBoolean("granted")) {
                                            // Binding happens before the push, so it has started
                                            // by the time WelcomeScreen appears.
                                            session.bindLocationService()
                                            screenManager.push(WelcomeScreen(carContext, session))
                                        }
                                    }
                                }
                            )
                            carContext.startActivity(intent)
                            CarToast.makeText(carContext, R.string.opened_on_phone, CarToast.LENGTH_LONG).show()
                        }
                    ).build()
            ).addAction(
                Action.Builder().setTitle(carContext.getString(R.string.cancel))
                    .setOnClickListener { carContext.finishCarApp() }.build()
            ).build()
    }
}
