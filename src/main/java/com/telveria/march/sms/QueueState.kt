package com.telveria.march.sms

/**
 * Dead-zone texting state. `attempts` counts the send tries since the text
 * was queued; queuing again resets it.
 */
data class QueueState(
    val status: QueueStatus = QueueStatus.IDLE,
    val queuedAt: Long = 0L,
    val sentAt: Long = 0L,
    val attempts: Int = 0,
    val lastError: String = ""
)
