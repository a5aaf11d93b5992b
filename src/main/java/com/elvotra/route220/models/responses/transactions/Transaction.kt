/*
 * Holds one transaction record parsed by Gson and derives display and classification values from
 * its numeric code. The code, together with cdrId and points, selects both a localized description
 * and a TransactionType, and numberOfEconomics reads that type. Every value is recomputed from the
 * immutable fields on each call.
 */
package com.elvotra.route220.models.responses.transactions

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.sessions.Session

data class Transaction(
    val transactionId: Int?,
    @SerializedName("date") val dateString: String?,
    val eventType: String?,
    val code: Int?,
    val cdrId: Int?,
    val invoiceNumber: Int?,
    val invoiceId: Int?,
    val eventDesc: String?,
    val points: Int?,
    val credit: Double?,
    val amount: Double?,
    val session: Session?
) {
    enum class TransactionType(val rawValue: String) {
        /**
         * Both other and recharge use the raw value "other", so invoke("other") returns other,
         * because firstOrNull keeps the first match in declaration order.
         */
        topUp0("topUp0"), autoRecharge("autoRecharge"), sessionPoints("sessionPoints"), sessionCash("sessionCash"),
        other("other"), recharge("other");

        companion object {
            /**
             * Returns null for any string that is not a raw value.
             */
            operator fun invoke(rawValue: String) = TransactionType.values().firstOrNull { it.rawValue == rawValue }
        }
    }

    /**
     * An "err" event reports no details even when it carries a cdrId or invoiceId.
     */
    fun hasDetails(): Boolean = if (this.eventType == "err") {
        false
    } else {
        this.cdrId != null || this.invoiceId != null
    }

    fun hasInvoice() = this.invoiceId != null

    // Maps known event codes to localized descriptions; other codes fall back to eventDesc.
    fun getTransactionEventDesc(context: Context): String =
        when {
            // For codes 598 and 599, null points give an empty string, 1000, 2500 and 5000 each
            // pick their own string, and any other value gives the generic string.
            this.code == 598 || this.code == 599 -> when (this.points) {
                null -> ""
                1000 -> context.getString(R.string.event_recharge_satispay_1000)
                2500 -> context.getString(R.string.event_recharge_satispay_2500)
                5000 -> context.getString(R.string.event_recharge_satispay_5000)
                else -> context.getString(R.string.event_recharge_satispay)
            }
            this.code == 592 -> context.getString(R.string.event_session_money)
            this.code == 597 -> context.getString(R.string.event_recharge)
            // For codes 595 and 596, a present cdrId overrides points; for example, code 595 with
            // no cdrId and 2500 points gives event_recharge_2500.
            this.code == 595 || this.code == 596 ->
                if (this.cdrId != null)
                    context.getString(R.string.event_session_points)
                else when (this.points) {
                        1000 -> context.getString(R.string.event_recharge_1000)
                        2500 -> context.getString(R.string.event_recharge_2500)
                        5000 -> context.getString(R.string.event_recharge_5000)
                        else -> context.getString(R.string.event_recharge)
                    }
            this.code == 999 -> context.getString(R.string.event_adjust_credit)
            this.code == 777 -> context.getString(R.string.event_refound)
            this.code == 601 -> context.getString(R.string.event_autorecharge)
            this.code == 602 -> context.getString(R.string.event_top_up)
            else -> this.eventDesc ?: ""
        }

    /**
     * A null code, unknown codes, and codes 598, 599, 999 and 777 all map to other here.
     */
    val transacionType: TransactionType get() =
    when {
        this.code == 601 -> TransactionType.autoRecharge
        this.code == 602 -> TransactionType.topUp0
        this.code == 592 -> TransactionType.sessionCash
        this.code == 597 -> TransactionType.recharge
        this.code == 595 || this.code == 596 ->
            if (this.cdrId != null) TransactionType.sessionPoints else TransactionType.other
        else -> TransactionType.other
    }

    /**
     * The when covers every enum constant, so it needs no else, and the result is always 0 or 2.
     */
    fun numberOfEconomics(): Int {
        return when (this.transacionType) {
                TransactionType.other, TransactionType.sessionPoints -> 0
                TransactionType.recharge, TransactionType.sessionCash, TransactionType.autoRecharge, TransactionType.topUp0 -> 2
            }
        }
    }
