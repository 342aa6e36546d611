/*
 * Two fixed button-label lambdas for RowScope, each created once in this object and reused
 * wherever it is referenced.
 */
package com.telveria.march.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UpdateUiComposableSingletons {
    val openSettingsButton: @Composable RowScope.() -> Unit = {
        Text("Open settings")
    }

    val updateButton: @Composable RowScope.() -> Unit = {
        Text("Update")
    }
}
