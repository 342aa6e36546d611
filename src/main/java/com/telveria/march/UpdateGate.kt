package com.telveria.march

import com.telveria.march.sms.QueueStatus

/**
 * Decides whether the home card is allowed: only after the disclaimer is accepted, while
 * unlocked, on the Home or Settings tab, and when nothing is in progress (see [hold]).
 * Kept outside the composable so the rule can be tested directly.
 */
object UpdateGate {

    /** Queue states where a message is still in progress. */
    private val PENDING_TEXT = setOf(QueueStatus.QUEUED, QueueStatus.SENDING, QueueStatus.TAP_READY)

    /** True while a session is active, the handoff is showing, or a text is still pending. */
    fun hold(sessionActive: Boolean, showHandoff: Boolean, queueStatus: QueueStatus): Boolean =
        sessionActive || showHandoff || queueStatus in PENDING_TEXT

    /**
     * Example: accepted, unlocked, on HOME, no session or handoff, and a queue state outside
     * QUEUED, SENDING and TAP_READY gives true. The same inputs on KNOWLEDGE or FIRST_AID give
     * false.
     */
    fun cardAllowed(
        disclaimerAccepted: Boolean, locked: Boolean, tab: Tab,
        sessionActive: Boolean, showHandoff: Boolean, queueStatus: QueueStatus,
    ): Boolean = disclaimerAccepted && !locked && tab != Tab.KNOWLEDGE &&
        tab != Tab.FIRST_AID &&
        !hold(sessionActive, showHandoff, queueStatus)
}
