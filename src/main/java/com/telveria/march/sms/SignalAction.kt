package com.telveria.march.sms

/**
 * What should be done after a service edge, decided as a pure function of
 * state.
 */
enum class SignalAction {
    /** No action. */
    NONE,
    /** Auto mode: send the text now. */
    SEND_SMS,
    /** Tap mode: notify the user, who sends the text. */
    NOTIFY_TAP
}
