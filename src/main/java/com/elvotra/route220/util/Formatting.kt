package com.elvotra.route220.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** An amount with two decimals, as the screens show money: 12.5 -> "12.50". */
fun currency(value: Number): String = String.format(Locale.US, "%.2f", value.toDouble())

@JvmName("currencyOf")
fun Number.currency(): String = currency(this)

/** "12.50" -> "12.50 €": the amount, a space and the symbol of the currency code. */
fun addCurrencySymbol(amount: String, currencyCode: String = "EUR"): String {
    val symbol = try {
        // Symbols as France writes them, so EUR shows "€" whatever the device locale is.
        Currency.getInstance(currencyCode).getSymbol(Locale.FRANCE)
    } catch (e: IllegalArgumentException) {
        // An unsupported code is shown as the code itself: "12.50 XYZ".
        currencyCode
    }
    return "$amount $symbol"
}

@JvmName("addCurrencySymbolTo")
fun String.addCurrencySymbol(currencyCode: String): String = addCurrencySymbol(this, currencyCode)

/**
 * Order matters: parse(String) ignores trailing text, so a pattern without a zone would accept
 * "…30Z" and drop the offset. Zoned and fractional patterns therefore come first.
 */
private val RFC_PATTERNS = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss"
)

/** The date of an RFC 3339 timestamp ("2023-05-04T10:20:30Z"), or null when it is not one. */
fun createDate(date: String): Date? {
    for (pattern in RFC_PATTERNS) {
        // A new formatter on each try, because SimpleDateFormat is not thread-safe and gets its
        // own zone here.
        val format = SimpleDateFormat(pattern, Locale.US)
        // Text without an offset is read as UTC, not as device local time.
        if (!pattern.endsWith("XXX")) format.timeZone = TimeZone.getTimeZone("UTC")
        try {
            return format.parse(date.trim())
        } catch (e: ParseException) {
        }
    }
    return null
}

/**
 * Output is in the device zone and locale. Null when the input is null or matches no pattern.
 */
private fun formatRFCDate(date: String?, pattern: String): String? =
    date?.let { createDate(it) }?.let { SimpleDateFormat(pattern, Locale.getDefault()).format(it) }

/** An RFC 3339 timestamp as the screens show it, "04/05/2023 12:20" in local time. */
fun parseRFCDate(date: String?): String? = formatRFCDate(date, "dd/MM/yyyy HH:mm")

@JvmName("parseRFCDateOf")
fun String.parseRFCDate(): String? = parseRFCDate(this)

/** The short form for lists: "04/05 12:20". */
fun parseRFCDateCompact(date: String): String? = formatRFCDate(date, "dd/MM HH:mm")

/** The day part of an RFC 3339 timestamp: "04/05/2023". */
fun getDate(date: String): String? = formatRFCDate(date, "dd/MM/yyyy")

/** The time part of an RFC 3339 timestamp: "12:20". */
fun getTime(date: String): String? = formatRFCDate(date, "HH:mm")

/** A duration in seconds as minutes and seconds: 125 -> "2m 05s". */
fun returnMinutesAndSeconds(seconds: Int?): String {
    // Null counts as 0 seconds: "0m 00s".
    val total = seconds ?: 0
    // Minutes are not capped at 60: 3725 -> "62m 05s".
    return String.format(Locale.US, "%dm %02ds", total / 60, total % 60)
}

/** Days left until the end of this date's month, as text: 28 April -> "2". */
fun LocalDate.daysBeforeEndOfMonth(): String =
    ChronoUnit.DAYS.between(this, this.withDayOfMonth(this.lengthOfMonth())).toString()

/** Months left until the end of this date's year, as text: April -> "8". */
fun LocalDate.monthsBeforeEndOfYear(): String = (12 - this.monthValue).toString()
