/*
 * Unit tests for UpdateGate's two pure checks: hold, which covers a running session, an open
 * handoff or a text queue state, and cardAllowed, which adds disclaimer, lock and tab.
 */
package com.telveria.march

import com.telveria.march.sms.QueueStatus
import org.junit.Assert.*
import org.junit.Test

class UpdateGateTest {
    /**
     * The defaults describe a state where nothing blocks; each assertion changes one argument.
     */
    private fun allowed(accepted: Boolean = true, locked: Boolean = false, tab: Tab = Tab.HOME, session: Boolean = false,
                        handoff: Boolean = false, q: QueueStatus = QueueStatus.IDLE) =
        UpdateGate.cardAllowed(accepted, locked, tab, session, handoff, q)

    @Test fun holdWhileSessionHandoffOrPendingText() {
        // Tries every QueueStatus, with session and handoff both false. Only QUEUED, SENDING and
        // TAP_READY hold, and the status name labels any failure.
        for (q in QueueStatus.values()) assertEquals(q.name,
            q in setOf(QueueStatus.QUEUED, QueueStatus.SENDING, QueueStatus.TAP_READY), UpdateGate.hold(false, false, q))
        assertTrue(UpdateGate.hold(true, false, QueueStatus.SENT))
        // A session or a handoff holds on its own, even when the text was SENT.
        assertTrue(UpdateGate.hold(false, true, QueueStatus.SENT))
    }

    @Test fun cardAllowedOnlyWhenNothingBlocks() {
        assertTrue(allowed())
        // The Settings tab and a HANDED_OFF queue do not block the card.
        assertTrue(allowed(tab = Tab.SETTINGS, q = QueueStatus.HANDED_OFF))
        assertFalse(allowed(accepted = false))
        assertFalse(allowed(locked = true))
        assertFalse(allowed(tab = Tab.KNOWLEDGE))
        assertFalse(allowed(tab = Tab.FIRST_AID))
        assertFalse(allowed(session = true))
        assertFalse(allowed(handoff = true))
        assertFalse(allowed(q = QueueStatus.TAP_READY))
    }
}
