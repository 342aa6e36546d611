/*
 * Holds fixed composable lambdas for field labels and button text, built once so callers can pass
 * them as content slots. The label lambdas take no receiver, while the button ones take RowScope,
 * the receiver a row-based content slot such as a Material button's supplies.
 */
package com.telveria.march.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object MarchAppComposableSingletons {
    val contactNameLabel: @Composable () -> Unit = @Composable {
        Text("Contact name")
    }

    val contactPhoneLabel: @Composable () -> Unit = @Composable {
        Text("Contact phone number")
    }

    val yourNameLabel: @Composable () -> Unit = @Composable {
        Text("Your name (goes in the text)")
    }

    /**
     * Unlike the other buttons' text, this one sets a larger size and the heaviest weight.
     */
    val saveButton: @Composable RowScope.() -> Unit = @Composable {
        Text("SAVE", color = C.amber, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }

    val sendNowButton: @Composable RowScope.() -> Unit = @Composable {
        Text("SEND NOW", color = C.amber)
    }

    /**
     * This is the only button text colored C.muted instead of C.amber.
     */
    val resetQueueButton: @Composable RowScope.() -> Unit = @Composable {
        Text("RESET QUEUE", color = C.muted)
    }

    val nextVoiceButton: @Composable RowScope.() -> Unit = @Composable {
        Text("NEXT VOICE", color = C.amber)
    }

    val testButton: @Composable RowScope.() -> Unit = @Composable {
        Text("TEST", color = C.amber)
    }

    val askAgainButton: @Composable RowScope.() -> Unit = @Composable {
        Text("ASK AGAIN", color = C.amber)
    }
}
