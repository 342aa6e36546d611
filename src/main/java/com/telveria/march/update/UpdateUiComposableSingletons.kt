package com.telveria.march.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared label content; each lambda is created once and reused.
 */
internal object UpdateUiComposableSingletons {
    val `lambda$-1813354663`: @Composable RowScope.() -> Unit = {
        Text("Open settings")
    }

    val `lambda$1261970747`: @Composable RowScope.() -> Unit = {
        Text("Update")
    }
}
