/*
 * Holds the app's fixed colours as shared Compose Color values. Each literal is 0xAARRGGBB, and
 * the FF alpha byte makes every entry fully opaque.
 */
package com.telveria.march.ui

import androidx.compose.ui.graphics.Color

/** March palette. */
object C {
    val bg         = Color(0xFF0D1012)
    val card       = Color(0xFF161B1F)
    val cardHi     = Color(0xFF1E252A)
    val border     = Color(0xFF2C353B)
    val text       = Color(0xFFF4F4F2)
    val muted      = Color(0xFFA3ADB4)
    val amber      = Color(0xFFFFA726)
    val amberDeep  = Color(0xFFE65100)
    val red        = Color(0xFFD32F2F)
    val redHi      = Color(0xFFEF5350)
    val redDeep    = Color(0xFF8E1414)
    val green      = Color(0xFF43A047)
    val greenHi    = Color(0xFF69F0AE)
    val stepBg     = Color(0xFF3A0D0D)
}
