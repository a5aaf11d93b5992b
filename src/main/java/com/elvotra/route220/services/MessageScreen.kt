/*
 * Shows a message template built from the login/register alert strings, with the app icon as
 * header. Its single close action ends the whole car app instead of going back to a previous
 * screen.
 */
package com.elvotra.route220.services

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import com.elvotra.route220.R

class MessageScreen(ctx: CarContext) : Screen(ctx) {
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder(
            carContext.getString(R.string.alert_login_register_desc)
        ).setTitle(carContext.getString(R.string.alert_login_register_title)).setHeaderAction(
            Action.APP_ICON
        ).addAction(
            Action.Builder().setTitle(carContext.getString(R.string.close)).setOnClickListener {
                carContext.finishCarApp()
            }.build()
        ).build()
    }
}
