package com.zalveria.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed app colours as ARGB constants, each fully opaque (alpha FF), shared by the UI so shades
 * stay consistent.
 */
object Palette {
    val pool = Color(0xFF0B8590)
    val poolDark = Color(0xFF0E545C)
    val poolSoft = Color(0xFFE6F8F9)
    val rope = Color(0xFFFF5D73)
    val gold = Color(0xFFF5B700)
    val goldSoft = Color(0xFFFFF1C2)
    val win = Color(0xFF2BB673)
    val ink = Color(0xFF171D2B)
    val inkSoft = Color(0xFF566277)
    val inkMute = Color(0xFF8A94A6)
    val line = Color(0xFFE6EAF1)
    val chalk = Color(0xFFF4F6FA)
}
