/*
 * Groups four Compose colors with defaults; callers can replace any of them with a named
 * constructor argument.
 */
package com.telveria.march.update

import androidx.compose.ui.graphics.Color

data class UpdateColors(
    val accent: Color = Color(0xFF10B981),
    val tint: Color = Color(0xFFE7F7F0),
    val text: Color = Color(0xFF1F2937),
    val muted: Color = Color(0xFF6B7280)
)
