package com.telveria.march.sms

import com.telveria.march.location.Coords
import com.telveria.march.log.TimeFmt
import java.time.ZoneId

/**
 * Android-free logic for the emergency location text: the message format,
 * number normalization, the dead-zone queue state machine, and the
 * tap-to-send fallback. Every function takes explicit inputs.
 */
object LocationText {

    /**
     * Panic text. Starts with "EMERGENCY". Drops the maps link when the full
     * text would go over 160 characters.
     */
    fun message(name: String?, fix: Fix?, zone: ZoneId): String {
        // Collapsing whitespace before take(20) keeps runs of spaces from using up the budget. The
        // second trim drops a space that the cut can leave at the end. A name that is null or has
        // nothing left becomes "Someone".
        val who = name
            ?.let { sanitize(it) }
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(20)
            ?.trim()
            .orEmpty()
            .ifEmpty { "Someone" }

        if (fix == null) {
            return "EMERGENCY: $who needs help. No GPS fix yet, location " +
                "unknown. Please call 911. Sent by M.A.R.C.H."
        }

        val pair = Coords.signedPair(fix.lat, fix.lon)
        val feet = Coords.metersToFeet(fix.accuracyM)
        val at = TimeFmt.clock(fix.atMillis, zone)

        val full = "EMERGENCY: $who needs help. GPS $pair " +
            "+/-${feet}ft at $at. maps.google.com/?q=$pair Sent by M.A.R.C.H."
        // 160 characters is one GSM-7 SMS segment. The name is capped at 20 characters, so the
        // coordinate pair and accuracy decide which form is used.
        if (full.length <= 160) return full
        return "EMERGENCY: $who needs help. GPS $pair +/-${feet}ft at $at. " +
            "Sent by M.A.R.C.H."
    }

    /**
     * Keeps only ASCII letters and digits, spaces, and the characters . ' -
     */
    fun sanitize(s: String): String =
        s.filter { it.isLetterOrDigit() && it.code < 128 || it in " .'-" }

    /**
     * The excluded characters are outside GSM-7's basic table, so text containing them may take
     * more room than its length suggests.
     */
    fun isGsm7Safe(s: String): Boolean =
        s.all { it.code in 0x20..0x7E && it !in "[]{}|\\^~`" }

    /**
     * Keeps the digits (and a leading "+"). Returns null when the number has
     * fewer than 7 or more than 15 digits, or is 911 or 112.
     */
    fun normalizeNumber(raw: String): String? {
        val trimmed = raw.trim()
        val plus = trimmed.startsWith("+")
        // isDigit also accepts non-ASCII digits, so those pass through. For example, "+1 (555)
        // 010-2030" becomes "+15550102030".
        val digits = trimmed.filter { it.isDigit() }
        if (digits.length !in 7..15) return null
        if (digits == "911" || digits == "112") return null
        return if (plus) "+$digits" else digits
    }

    /**
     * Queues a fresh text when idle or failed and there is no service;
     * otherwise the state is left unchanged.
     */
    fun arm(state: QueueState, now: Long, hasService: Boolean): QueueState =
        when (state.status) {
            // Re-arming an active or finished text must not reset its attempts or queuedAt.
            QueueStatus.SENT, QueueStatus.HANDED_OFF,
            QueueStatus.QUEUED, QueueStatus.SENDING, QueueStatus.TAP_READY -> state
            // With service present, nothing is queued and IDLE or FAILED stays as it is.
            QueueStatus.IDLE, QueueStatus.FAILED ->
                if (hasService) state
                else QueueState(status = QueueStatus.QUEUED, queuedAt = now)
        }

    /** Queues a fresh text unless one is already sent or sending. */
    fun queueNow(state: QueueState, now: Long): QueueState =
        when (state.status) {
            // Every other status, including FAILED and HANDED_OFF, is replaced by a fresh state
            // with attempts back at 0.
            QueueStatus.SENT, QueueStatus.SENDING -> state
            else -> QueueState(status = QueueStatus.QUEUED, queuedAt = now)
        }

    /**
     * Acts only on a QUEUED state while in service. Returns the new state and
     * whether the caller should attempt the actual send.
     */
    fun onService(
        state: QueueState,
        inService: Boolean
    ): Pair<QueueState, Boolean> {
        if (!inService || state.status != QueueStatus.QUEUED) return state to false
        // Attempts are counted when a send starts, so at most MAX_SEND_ATTEMPTS sends happen. The
        // next service edge after that marks the text FAILED.
        if (state.attempts >= MAX_SEND_ATTEMPTS) {
            return state.copy(
                status = QueueStatus.FAILED,
                lastError = "Gave up after ${state.attempts} tries"
            ) to false
        }
        return state.copy(
            status = QueueStatus.SENDING,
            attempts = state.attempts + 1
        ) to true
    }

    /**
     * SMS result callback. Radio off / no service puts the text back in the
     * queue instead of marking it SENT.
     */
    fun onSendResult(state: QueueState, resultCode: Int, now: Long): QueueState {
        // A result arriving after a cancel or reset finds no SENDING state and is ignored.
        if (state.status != QueueStatus.SENDING) return state
        return when (resultCode) {
            RESULT_OK -> state.copy(
                status = QueueStatus.SENT,
                sentAt = now,
                lastError = ""
            )
            // Attempts are kept, so repeated signal drops still count toward MAX_SEND_ATTEMPTS.
            RESULT_ERROR_RADIO_OFF, RESULT_ERROR_NO_SERVICE -> state.copy(
                status = QueueStatus.QUEUED,
                lastError = "Signal dropped, waiting again"
            )
            else -> state.copy(
                status = QueueStatus.FAILED,
                lastError = "SMS error code $resultCode"
            )
        }
    }

    /** Clears the queue unless the text was already sent. */
    fun cancel(state: QueueState): QueueState =
        if (state.status == QueueStatus.SENT) state else reset()

    /** Back to the idle state. */
    fun reset(): QueueState = QueueState()

    /**
     * How a dark-zone text gets there: no valid contact, automatic SMS when
     * the permission is granted, otherwise tap-to-send.
     */
    fun decideMode(
        contactValid: Boolean,
        smsGranted: Boolean
    ): TextMode = when {
        // The contact is checked first, so a granted permission alone never selects AUTO.
        !contactValid -> TextMode.NO_CONTACT
        smsGranted -> TextMode.AUTO
        else -> TextMode.TAP_TO_SEND
    }

    /**
     * The decision at a service edge. AUTO follows onService. Under
     * TAP_TO_SEND a queued text with service becomes TAP_READY and the user
     * is notified. Under NO_CONTACT a queued text with service fails, since
     * there is nowhere to send it.
     */
    fun onSignal(
        state: QueueState,
        inService: Boolean,
        mode: TextMode
    ): Pair<QueueState, SignalAction> = when (mode) {
        TextMode.AUTO -> {
            val (next, send) = onService(state, inService)
            next to if (send) SignalAction.SEND_SMS else SignalAction.NONE
        }
        // Tap mode never increments attempts, because the user does the sending.
        TextMode.TAP_TO_SEND ->
            if (inService && state.status == QueueStatus.QUEUED) {
                state.copy(
                    status = QueueStatus.TAP_READY,
                    lastError = ""
                ) to SignalAction.NOTIFY_TAP
            } else {
                state to SignalAction.NONE
            }
        TextMode.NO_CONTACT ->
            if (inService && state.status == QueueStatus.QUEUED) {
                state.copy(
                    status = QueueStatus.FAILED,
                    lastError = "No valid contact number in Settings"
                ) to SignalAction.NONE
            } else {
                state to SignalAction.NONE
            }
    }

    /**
     * Marks the text as handed to the messaging app. A SENT state is never
     * downgraded.
     */
    fun onHandedOff(state: QueueState, now: Long): QueueState =
        if (state.status == QueueStatus.SENT) state
        else state.copy(
            status = QueueStatus.HANDED_OFF,
            sentAt = now,
            lastError = ""
        )

    /**
     * Whether tap-to-send should be offered: only in tap mode, when the text
     * is TAP_READY, or when in service and not already handed off.
     */
    fun offerTap(
        mode: TextMode,
        state: QueueState,
        inService: Boolean?
    ): Boolean = mode == TextMode.TAP_TO_SEND &&
        (state.status == QueueStatus.TAP_READY ||
            inService == true && state.status != QueueStatus.HANDED_OFF)

    /** smsto: URI for the given number. */
    fun smsToUri(number: String): String = "smsto:$number"

    /** Body text for the tap notification. */
    fun tapBody(contactName: String?): String {
        // A blank or whitespace-only name falls back to the generic phrase.
        val who = contactName?.trim()?.takeIf { it.isNotEmpty() } ?: "your emergency contact"
        return "Opens your messages with your GPS location ready for $who. Press send."
    }

    /** One status line for the current queue state. */
    fun statusLine(state: QueueState, zone: ZoneId): String = when (state.status) {
        QueueStatus.IDLE -> "Off until needed"
        QueueStatus.QUEUED -> "Queued: sends when signal returns"
        QueueStatus.SENDING -> "Signal found: sending now"
        // sentAt is set only by RESULT_OK or onHandedOff, so it is meaningful only in SENT and
        // HANDED_OFF.
        QueueStatus.SENT -> "Sent ${TimeFmt.clock(state.sentAt, zone)}"
        QueueStatus.HANDED_OFF ->
            "Opened in your messages ${TimeFmt.clock(state.sentAt, zone)}. Check it sent."
        QueueStatus.TAP_READY -> "Signal is back: tap SEND to text your location"
        QueueStatus.FAILED -> "Failed: ${state.lastError}"
    }

    // Mirrors the Android SMS send result codes.
    const val RESULT_OK = -1
    /**
     * Result codes are compared directly against these values, so they must match the platform's.
     */
    const val RESULT_ERROR_RADIO_OFF = 2
    const val RESULT_ERROR_NO_SERVICE = 4

    /** Send attempts allowed before the queue gives up. */
    const val MAX_SEND_ATTEMPTS = 5

    const val TAP_TITLE = "Signal is back. Tap to send your location."
}
