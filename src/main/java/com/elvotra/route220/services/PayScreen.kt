/*
 * Lists the ways the selected user can pay for charging at one connector of a station, and
 * rebuilds the list from getSelectedUser each time the template is requested. Exactly one account
 * row is chosen: corporate credit first, then end-of-month billing, otherwise the ladybugs credit
 * row followed by every saved payment method. Each row pushes StartCheckDetailsScreen with the
 * connector and station, passing the saved method for card rows and null for account rows. Row
 * icons come from a type string mapped to a drawable tinted white.
 */
package com.elvotra.route220.services

import android.graphics.Bitmap
import android.graphics.Color
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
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
import com.elvotra.route220.util.tintSolidColor
import com.elvotra.route220.util.toBitmap

/**
 * connector and charger start out holding the constructor values. connector only feeds the title
 * fallback, while row clicks pass cp itself and charger onward.
 */
class PayScreen(ctx: CarContext, val cp: Connector, val station: StationDetails) : Screen(ctx) {
    var connector: Connector? = cp
    var charger: StationDetails = station
    override fun onGetTemplate(): Template {
        val listBuilder = ListTemplate.Builder()
        val user = getSelectedUser(carContext)
        // The title uses the user's email, then the connector's evseId, then an empty string. For
        // example, with no selected user and evseId "X1", the title is "X1".
        listBuilder.setTitle(user?.email ?: connector?.evseId ?: "")
        listBuilder.setHeaderAction(Action.BACK)

        val payMethodsList = ItemList.Builder()
        // When there is no selected user, nothing is added and the template shows an empty list.
        // A null paymentMethods is treated as an empty list of saved methods.
        getSelectedUser(carContext)?.let { user -> user.paymentMethods.orEmpty().let { list ->
            if (user.userType == "Corporate") {
                payMethodsList.addItem(
                    Row.Builder().setImage(
                        CarIcon.Builder(IconCompat.createWithBitmap(bitmapFromCorrectType("corporate"))).build(),
                        Row.IMAGE_TYPE_ICON
                    ).setTitle(carContext.getString(R.string.corporate_credit)).setBrowsable(true).setOnClickListener {
                        screenManager.push(
                            StartCheckDetailsScreen(
                                carContext,
                                cp,
                                charger,
                                null
                            )
                        )
                    }.build()
                )
            } else if (user.eomPaymentEnabled == true) {
                payMethodsList.addItem(
                    Row.Builder()
                        .setImage(
                            CarIcon.Builder(IconCompat.createWithBitmap(bitmapFromCorrectType("eom")))
                                .build(),
                            Row.IMAGE_TYPE_ICON
                        )
                        .setTitle(carContext.getString(R.string.end_of_month)).setBrowsable(true).setOnClickListener {
                            screenManager.push(
                                StartCheckDetailsScreen(
                                    carContext,
                                    cp,
                                    charger,
                                    null
                                )
                            )
                        }.build()
                )
            } else {
                payMethodsList.addItem(
                    Row.Builder().setImage(
                        CarIcon.Builder(IconCompat.createWithBitmap(bitmapFromCorrectType("ladybugs")))
                            .build(),
                        Row.IMAGE_TYPE_ICON
                    )
                        .setTitle(carContext.getString(R.string.ladybugs)).addText("${user.credit}").setBrowsable(true)
                        .setOnClickListener {
                            screenManager.push(
                                StartCheckDetailsScreen(
                                    carContext,
                                    cp,
                                    charger,
                                    null
                                )
                            )
                        }.build()
                )
                // Saved methods are only listed in this branch. Each title falls back from type to
                // subtype to "Card", so a method with a null type and subtype "Visa" gets the
                // title "Visa" and the Visa icon.
                list.forEach { payment ->
                    payMethodsList.addItem(Row.Builder().setImage(
                        CarIcon.Builder(IconCompat.createWithBitmap(bitmapFromPayMethod(payment)))
                            .build(),
                        Row.IMAGE_TYPE_ICON
                    ).setTitle(payment.type ?: payment.subtype ?: "Card")
                        .addText(payment.name ?: "")
                        .setBrowsable(true)
                        .setOnClickListener {
                            // Only these rows hand the chosen method on; the account rows above
                            // pass null.
                            screenManager.push(
                                StartCheckDetailsScreen(
                                    carContext,
                                    cp,
                                    charger,
                                    payment
                                )
                            )
                        }.build()
                    )
                }
            }
        } }
        listBuilder.setSingleList(payMethodsList.build())
        return listBuilder.build()
    }

    /**
     * The type "Paypal" is matched here and remapped to the "PayPal" key. Any other method uses
     * its subtype, and a null subtype becomes "nocard", which falls through to the generic card
     * icon.
     */
    private fun bitmapFromPayMethod(paymentMethod: PaymentMethod): Bitmap {
        return if (paymentMethod.type == "Paypal") bitmapFromCorrectType("PayPal") else bitmapFromCorrectType(
            paymentMethod.subtype ?: "nocard"
        )
    }

    /**
     * Rasterises the drawable and tints it solid white, so every row icon has the same colour.
     */
    private fun bitmapTitntedFromRes(resId: Int): Bitmap {
        return tintSolidColor(carContext.resources.getDrawable(resId).toBitmap(), Color.WHITE)
    }

    /**
     * Keys match case-sensitively, so for example "visa" or "Amex" gets the generic credit card
     * icon.
     */
    private fun bitmapFromCorrectType(type: String): Bitmap {
        return when (type) {
            "Visa" -> bitmapTitntedFromRes(R.drawable.ic_cc_visa)
            "MasterCard" -> bitmapTitntedFromRes(R.drawable.ic_cc_mastercard)
            "PayPal" -> bitmapTitntedFromRes(R.drawable.ic_cc_paypal)
            "corporate" -> bitmapTitntedFromRes(R.drawable.ic_building)
            "eom" -> bitmapTitntedFromRes(R.drawable.ic_money)
            "ladybugs" -> bitmapTitntedFromRes(R.drawable.ic_buy_ladybug_0)
            else -> bitmapTitntedFromRes(R.drawable.ic_credit_card)
        }
    }
}
