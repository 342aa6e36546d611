package com.telveria.march.ui

import androidx.compose.ui.graphics.Color

/** March palette. */
object C {
    /**
     * Colors are 0xAARRGGBB; every entry has alpha FF, so the whole palette is fully opaque.
     */
    val Bg         = Color(0xFF0D1012)
    val Card       = Color(0xFF161B1F)
    val CardHi     = Color(0xFF1E252A)
    val Border     = Color(0xFF2C353B)
    val Text       = Color(0xFFF4F4F2)
    val Muted      = Color(0xFFA3ADB4)
    val Amber      = Color(0xFFFFA726)
    val AmberDeep  = Color(0xFFE65100)
    val Red        = Color(0xFFD32F2F)
    val RedHi      = Color(0xFFEF5350)
    val RedDeep    = Color(0xFF8E1414)
    val Green      = Color(0xFF43A047)
    val GreenHi    = Color(0xFF69F0AE)
    val StepBg     = Color(0xFF3A0D0D)
}
