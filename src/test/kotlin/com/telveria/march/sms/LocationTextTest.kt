/*
 * Pins the pure LocationText helpers that build the emergency SMS, clean names and phone numbers,
 * and move a QueueState between statuses. The queue functions return a new state, or a state
 * paired with a send flag or SignalAction, and leave every status they do not handle unchanged.
 * Together they form one cycle: arm or queueNow sets QUEUED, onService or onSignal picks a send or
 * a tap notice, and onSendResult, cancel or onHandedOff settle the outcome. Whole-state
 * comparisons check that attempts, sentAt and lastError are reset or kept on each step.
 */
package com.telveria.march.sms

import com.telveria.march.sms.LocationText.MAX_SEND_ATTEMPTS
import com.telveria.march.sms.LocationText.RESULT_ERROR_NO_SERVICE
import com.telveria.march.sms.LocationText.RESULT_ERROR_RADIO_OFF
import com.telveria.march.sms.LocationText.RESULT_OK
import com.telveria.march.sms.QueueStatus.*
import org.junit.Assert.*
import org.junit.Test
import java.time.ZoneId

class LocationTextTest {
    private val utc = ZoneId.of("UTC")
    /**
     * The expected text renders this 10f accuracy as +/-33ft and the 13:05 UTC timestamp as 1:05
     * PM in the UTC zone.
     */
    private val fix = Fix(47.6062, -122.3321, 10f, 13 * 3_600_000L + 5 * 60_000L)
    /**
     * A fixed queuedAt of 1 lets tests compare whole states and spot when a call re-stamps
     * queuedAt.
     */
    private fun q(s: QueueStatus, attempts: Int = 0) = QueueState(status = s, queuedAt = 1L, attempts = attempts)

    @Test fun messageWithoutFixSaysLocationUnknown() {
        val m = LocationText.message("Ann", null, utc)
        assertTrue(m, m.startsWith("EMERGENCY: Ann needs help. No GPS fix yet"))
        assertFalse(m.contains("maps."))
    }

    @Test fun fullMessageCarriesPairAccuracyClockAndMapsLink() {
        assertEquals(
            "EMERGENCY: Ann needs help. GPS 47.60620,-122.33210 +/-33ft at 1:05 PM. " +
                "maps.google.com/?q=47.60620,-122.33210 Sent by M.A.R.C.H.",
            LocationText.message("Ann", fix, utc)
        )
    }

    @Test fun messageOver160CharactersDropsTheMapsLink() {
        // Coordinates of 1e12 make the formatted pair so long that the full text passes 160
        // characters, so only the maps link is dropped while the clock and signature stay.
        val far = fix.copy(lat = 1.0e12, lon = -1.0e12)
        val m = LocationText.message("Ann", far, utc)
        assertFalse(m, m.contains("maps.google.com"))
        assertTrue(m, m.endsWith("ft at 1:05 PM. Sent by M.A.R.C.H."))
    }

    @Test fun nameIsSanitisedCollapsedCutAndDefaulted() {
        // Extracts just the name between the "EMERGENCY: " prefix and " needs help".
        fun who(n: String?) = LocationText.message(n, null, utc).removePrefix("EMERGENCY: ").substringBefore(" needs help")
        // The accented letter, angle brackets and "!!" are removed, the apostrophe and hyphen
        // stay, and the run of spaces left behind collapses to one.
        assertEquals("Jo O'Neil-Smith", who("  Jo \u00e9<>  O'Neil-Smith!! "))
        // 20-character cut, then the trailing space the cut leaves is trimmed
        assertEquals("Abcdefghijklmnopqrs", who("Abcdefghijklmnopqrs tuvwxyz"))
        assertEquals("Someone", who(null))
        // When cleaning leaves nothing, as with Chinese characters plus "!!", the name falls back
        // to "Someone".
        assertEquals("Someone", who("\u4f60\u597d !!"))
    }

    @Test fun normalizeNumberKeepsPlusAndDigitsWithinSevenToFifteen() {
        // Spaces, parentheses and dashes go and a leading plus is kept, leaving 11 digits, within
        // the 7 to 15 range.
        assertEquals("+15550102030", LocationText.normalizeNumber(" +1 (555) 010-2030 "))
        assertEquals("5550102", LocationText.normalizeNumber("555-0102"))
        assertEquals("123456789012345", LocationText.normalizeNumber("123456789012345"))
        // "555-010" has only 6 digits and the next number has 16, so both fall outside the range.
        assertNull(LocationText.normalizeNumber("555-010"))
        assertNull(LocationText.normalizeNumber("1234567890123456"))
        // Three-digit numbers such as 911 or +112 fail the minimum, so an emergency number cannot
        // be stored as the contact.
        assertNull(LocationText.normalizeNumber("911"))
        assertNull(LocationText.normalizeNumber("+112"))
    }

    @Test fun armQueuesOnlyFromIdleOrFailedWithoutService() {
        assertEquals(QueueState(QUEUED, queuedAt = 7L), LocationText.arm(q(IDLE), 7L, hasService = false))
        // Arming from FAILED drops the old attempt count of 3 back to zero and re-stamps queuedAt.
        assertEquals(QueueState(QUEUED, queuedAt = 7L), LocationText.arm(q(FAILED, 3), 7L, hasService = false))
        assertEquals(q(IDLE), LocationText.arm(q(IDLE), 7L, hasService = true))
        for (s in listOf(QUEUED, SENDING, SENT, TAP_READY, HANDED_OFF))
            assertEquals(q(s, 2), LocationText.arm(q(s, 2), 7L, hasService = false))
    }

    @Test fun queueNowReplacesAllButSentAndSending() {
        // queueNow discards the old attempts and re-stamps queuedAt; only a SENT or SENDING state
        // is left alone.
        assertEquals(QueueState(QUEUED, queuedAt = 9L), LocationText.queueNow(q(FAILED, 5), 9L))
        assertEquals(QueueState(QUEUED, queuedAt = 9L), LocationText.queueNow(q(HANDED_OFF), 9L))
        assertEquals(q(SENT), LocationText.queueNow(q(SENT), 9L))
        assertEquals(q(SENDING, 1), LocationText.queueNow(q(SENDING, 1), 9L))
    }

    @Test fun onServiceSendsOnlyQueuedInServiceAndGivesUpAfterMaxAttempts() {
        assertEquals(q(QUEUED) to false, LocationText.onService(q(QUEUED), inService = false))
        assertEquals(q(TAP_READY) to false, LocationText.onService(q(TAP_READY), inService = true))
        // A send bumps attempts from 0 to 1 and moves the state to SENDING.
        assertEquals(q(SENDING, 1) to true, LocationText.onService(q(QUEUED), inService = true))
        // Signal keeps dropping: exactly MAX_SEND_ATTEMPTS sends, then FAILED.
        var s = q(QUEUED)
        var sends = 0
        while (true) {
            // Each NO_SERVICE result puts the state back to QUEUED with its count kept, so the
            // loop ends only when onService refuses to send.
            val (next, send) = LocationText.onService(s, inService = true)
            if (!send) { s = next; break }
            sends++
            s = LocationText.onSendResult(next, RESULT_ERROR_NO_SERVICE, 0L)
        }
        assertEquals(MAX_SEND_ATTEMPTS, sends)
        assertEquals(FAILED, s.status)
        assertEquals(MAX_SEND_ATTEMPTS, s.attempts)
    }

    @Test fun onSendResultBranches() {
        val sending = q(SENDING, 2).copy(lastError = "old")
        // Success stamps sentAt with the given time and clears the stale lastError.
        assertEquals(sending.copy(status = SENT, sentAt = 50L, lastError = ""), LocationText.onSendResult(sending, RESULT_OK, 50L))
        // Radio-off and no-service results requeue without touching attempts, because onService
        // already counted the try.
        for (code in listOf(RESULT_ERROR_RADIO_OFF, RESULT_ERROR_NO_SERVICE)) {
            val r = LocationText.onSendResult(sending, code, 50L)
            assertEquals(QUEUED, r.status)
            assertEquals(2, r.attempts)
            assertEquals(0L, r.sentAt)
        }
        // Any other result code, here 1, fails the text and records the code in lastError.
        val failed = LocationText.onSendResult(sending, 1, 50L)
        assertEquals(FAILED, failed.status)
        assertEquals("SMS error code 1", failed.lastError)
        // a late result after cancel finds no SENDING state
        assertEquals(q(IDLE), LocationText.onSendResult(q(IDLE), RESULT_OK, 50L))
    }

    @Test fun cancelAndHandOffNeverUndoSent() {
        val sent = q(SENT).copy(sentAt = 5L)
        assertEquals(sent, LocationText.cancel(sent))
        assertEquals(QueueState(), LocationText.cancel(q(QUEUED, 3)))
        assertEquals(sent, LocationText.onHandedOff(sent, 99L))
        // The hand-off stamps sentAt with 99 and clears lastError.
        assertEquals(q(TAP_READY).copy(status = HANDED_OFF, sentAt = 99L), LocationText.onHandedOff(q(TAP_READY).copy(lastError = "x"), 99L))
    }

    @Test fun decideModeChecksContactFirst() {
        // With contactValid false the mode is NO_CONTACT even though SMS permission is granted.
        assertEquals(TextMode.NO_CONTACT, LocationText.decideMode(contactValid = false, smsGranted = true))
        assertEquals(TextMode.AUTO, LocationText.decideMode(contactValid = true, smsGranted = true))
        assertEquals(TextMode.TAP_TO_SEND, LocationText.decideMode(contactValid = true, smsGranted = false))
    }

    @Test fun onSignalPerMode() {
        assertEquals(q(SENDING, 1) to SignalAction.SEND_SMS, LocationText.onSignal(q(QUEUED), true, TextMode.AUTO))
        assertEquals(q(QUEUED) to SignalAction.NONE, LocationText.onSignal(q(QUEUED), false, TextMode.AUTO))
        // tap mode: user sends, attempts untouched
        assertEquals(q(TAP_READY, 1) to SignalAction.NOTIFY_TAP, LocationText.onSignal(q(QUEUED, 1).copy(lastError = "e"), true, TextMode.TAP_TO_SEND))
        assertEquals(q(IDLE) to SignalAction.NONE, LocationText.onSignal(q(IDLE), true, TextMode.TAP_TO_SEND))
        // Signal with no valid contact fails the queued text instead of sending; without signal it
        // stays queued.
        val (noContact, action) = LocationText.onSignal(q(QUEUED), true, TextMode.NO_CONTACT)
        assertEquals(FAILED, noContact.status)
        assertEquals(SignalAction.NONE, action)
        assertEquals(q(QUEUED) to SignalAction.NONE, LocationText.onSignal(q(QUEUED), false, TextMode.NO_CONTACT))
    }

    @Test fun offerTapOnlyInTapMode() {
        // In tap mode a TAP_READY state is offered whatever the third argument, even null.
        assertTrue(LocationText.offerTap(TextMode.TAP_TO_SEND, q(TAP_READY), null))
        assertTrue(LocationText.offerTap(TextMode.TAP_TO_SEND, q(IDLE), true))
        assertFalse(LocationText.offerTap(TextMode.TAP_TO_SEND, q(HANDED_OFF), true))
        assertFalse(LocationText.offerTap(TextMode.TAP_TO_SEND, q(QUEUED), false))
        assertFalse(LocationText.offerTap(TextMode.AUTO, q(TAP_READY), true))
    }
}
