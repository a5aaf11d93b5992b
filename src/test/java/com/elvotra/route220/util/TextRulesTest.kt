/*
 * Checks the text helpers for error bodies, input rules, money, dates and durations; where a
 * helper has both a function form and an extension form, both are exercised.
 */
package com.elvotra.route220.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TextRulesTest {
    private val errorBody = """{"success":false,"message":{"title":"Wrong password","description":"Try again","show":true}}"""

    @Test
    fun errorBodyGivesTitleAndDescription() {
        // The title and the description come from the nested message object.
        assertEquals("Wrong password", parseErrorBodyTitle(errorBody))
        assertEquals("Wrong password", errorBody.parseErrorBodyTitle())
        assertEquals("Try again", parseErrorBodyDesc(errorBody))
    }

    @Test
    fun notAnErrorBodyGivesNull() {
        assertNull(parseErrorBodyTitle("<html>Bad gateway</html>"))
        assertNull(parseErrorBodyDesc(null))
        // Valid JSON without a message object also gives null.
        assertNull(parseErrorBodyTitle("""{"success":false}"""))
    }

    @Test
    fun emailRule() {
        assertTrue(isValidEmail("anna.rossi@mail.example"))
        assertFalse(isValidEmail("anna.rossi@"))
        assertFalse(isValidEmail(""))
    }

    @Test
    fun passwordRule() {
        assertTrue(isValidPassword("12345678"))
        // Seven characters fail and eight pass.
        assertFalse(isValidPassword("1234567"))
    }

    @Test
    fun moneyIsShownWithTwoDecimalsAndTheSymbol() {
        assertEquals("12.50", currency(12.5))
        assertEquals("3.00", 3.currency())
        // The code EUR becomes the euro sign, and so does the default when no code is passed; CHF
        // is kept as written.
        assertEquals("12.50 €", currency(12.5).addCurrencySymbol("EUR"))
        assertEquals("0.00 CHF", addCurrencySymbol("0.00", "CHF"))
        assertEquals("7.00 €", addCurrencySymbol("7.00"))
    }

    @Test
    fun datesAreShownInLocalTime() {
        // Rome in May is UTC+2, so 10:20 UTC shows as 12:20, and the seconds are dropped.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"))
        assertEquals("04/05/2023 12:20", parseRFCDate("2023-05-04T10:20:30Z"))
        // An explicit +02:00 offset gives the same local time.
        assertEquals("04/05/2023 12:20", "2023-05-04T12:20:30.000+02:00".parseRFCDate())
        assertEquals("04/05 12:20", parseRFCDateCompact("2023-05-04T10:20:30Z"))
        assertNull(parseRFCDate("yesterday"))
        assertNull(parseRFCDate(null))
    }

    @Test
    fun durationsAndRenewals() {
        // 125 seconds is 2 minutes and 5 seconds, with the seconds padded to two digits; null
        // counts as zero.
        assertEquals("2m 05s", returnMinutesAndSeconds(125))
        assertEquals("0m 00s", returnMinutesAndSeconds(null))
        // April has 30 days, so the 28th is 2 days before its end, and April leaves 8 months
        // before the year ends.
        assertEquals("2", LocalDate.of(2023, 4, 28).daysBeforeEndOfMonth())
        assertEquals("8", LocalDate.of(2023, 4, 28).monthsBeforeEndOfYear())
    }
}
