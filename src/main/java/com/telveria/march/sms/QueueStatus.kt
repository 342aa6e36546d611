/*
 * Lists the states that LocationText's queue functions move a QueueState between.
 */
package com.telveria.march.sms

enum class QueueStatus { IDLE, QUEUED, SENDING, SENT, FAILED, TAP_READY, HANDED_OFF }
