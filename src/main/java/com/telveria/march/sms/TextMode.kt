package com.telveria.march.sms

/** How a dark-zone text gets out; see [LocationText.decideMode]. */
enum class TextMode {
    /** SEND_SMS is held: the text goes out by itself when signal returns. */
    AUTO,
    /** No SEND_SMS: the user is alerted and sends it from the messaging app. */
    TAP_TO_SEND,
    /** No valid contact number: nothing can be sent. */
    NO_CONTACT,
}
