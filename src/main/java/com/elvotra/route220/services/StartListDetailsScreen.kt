/*
 * Builds a list-style car screen summarising a pending charge: the user, station address,
 * connector, payment method, tariff and a fixed info row. A back header and an action strip with a
 * start action frame the list. The selected user is read from the car context on each render, and
 * the other data comes from the constructor. The screen builds only the display and sends no
 * request itself.
 */
package com.elvotra.route220.services

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.station.Connector
import com.elvotra.route220.models.responses.station.StationDetails
import com.elvotra.route220.models.responses.user.PaymentMethod
import com.elvotra.route220.util.getSelectedUser

/**
 * The constructor values are copied into properties, and the rows read paymentMethod, charger and
 * connector.
 */
class StartListDetailsScreen(ctx: CarContext, val cp: Connector, val station: StationDetails, val payMethod: PaymentMethod? = null) : Screen(ctx) {
    val paymentMethod = payMethod
    var charger = station
    var connector = cp

    override fun onGetTemplate(): Template {
        val listPlate = ListTemplate.Builder().setTitle(carContext.getString(R.string.start_desc)).setHeaderAction(Action.BACK)

        val upperStripActionBuilder = ActionStrip.Builder()

        upperStripActionBuilder.addAction(
            Action.Builder()
                .setIcon(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext, R.drawable.ic_bolt
                        )
                    ).build()
                )
                .setTitle(carContext.getString(R.string.start))
                .setOnClickListener {
                }
                .build()
        )

        listPlate.setActionStrip(upperStripActionBuilder.build())

        val listBuilder = ItemList.Builder()
        val user = getSelectedUser(carContext)

        val listEnterRow = Row.Builder()
        listEnterRow.setTitle("${carContext.getString(R.string.user)}: ${user?.email}")
        listEnterRow.addText("${carContext.getString(R.string.user_type)}: ${user?.userType}")
        // Non-browsable rows are plain information and do not open a sub-list.
        listEnterRow.setBrowsable(false)

        listBuilder.addItem(listEnterRow.build())

        val listNameRow = Row.Builder()
        listNameRow.setTitle(carContext.getString(R.string.station))
        // A missing address shows "-" so the row never has empty text.
        listNameRow.addText(charger.address?.addressString ?: "-")

        listBuilder.addItem(listNameRow.build())

        val listConnectorRow = Row.Builder()
        listConnectorRow.setTitle("${carContext.getString(R.string.connector)}: ${connector.evseId}")
        // For example, status "Available", type "CCS" and power 50 render as "Available |  CCS -
        // 50 kW". A null power shows 0.
        listConnectorRow.addText("${connector.status ?: ""} |  ${connector.type ?: ""} - ${connector.power ?: 0} kW")

        listBuilder.addItem(listConnectorRow.build())

        val listPaymentMethodRow = Row.Builder()
        listPaymentMethodRow.setTitle(carContext.getString(R.string.pay_method))
        // This uses the same precedence as the pane screen, but the balance is joined into one
        // text as "label - credit".
        if (paymentMethod == null) {
            if (user != null) {
                // Exact, case-sensitive match; other types fall through to the end-of-month flag,
                // where null counts as disabled.
                if (user.userType == "Corporate")
                    listPaymentMethodRow.addText(carContext.getString(R.string.corporate_credit))
                else {
                    if (user.eomPaymentEnabled == true)
                        listPaymentMethodRow.addText(carContext.getString(R.string.end_of_month))
                    else
                        listPaymentMethodRow.addText("${carContext.getString(R.string.ladybugs)} - ${user.credit}")
                }
            }
        } else {
            listPaymentMethodRow.addText("${paymentMethod?.subtype ?: ""} |  ${paymentMethod?.name ?: ""}")
        }
        listPaymentMethodRow.setBrowsable(false)

        listBuilder.addItem(listPaymentMethodRow.build())

        val listTariffRow = Row.Builder()
        listTariffRow.setTitle(carContext.getString(R.string.start_tariff_title))

        if (paymentMethod == null) {
            // The tariff object's toString is shown rather than its description. Index 0 is used
            // without a payment method and index 1 with one.
            listTariffRow.addText(connector.tariffs?.get(0)?.toString() ?: "")
        } else {
            listTariffRow.addText(connector.tariffs?.get(1)?.toString() ?: "")
        }
        listTariffRow.setBrowsable(false)

        listBuilder.addItem(listTariffRow.build())

        val listAutoInfo = Row.Builder()
        listAutoInfo.setTitle(carContext.getString(R.string.auto_info))
        listAutoInfo.addText(carContext.getString(R.string.auto_info_desc))

        listBuilder.addItem(listAutoInfo.build())

        // The single list becomes the template body; the rows appear in the order they were added.
        listPlate.setSingleList(listBuilder.build())

        return listPlate.build()
    }
}
