/*
 * Wraps content in a Material 3 dark color scheme whose colors all come from C and plain white.
 */
package com.telveria.march.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the roles listed here are set; every other role keeps the darkColorScheme default.
 */
@Composable
fun MarchTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.red,
            onPrimary = Color.White,
            secondary = C.amber,
            background = C.bg,
            onBackground = C.text,
            surface = C.card,
            onSurface = C.text,
        ),
        content = content,
    )
}
