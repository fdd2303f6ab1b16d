package com.zalveria.app.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val Pool = Color(0xFF0B8590)
    val PoolDark = Color(0xFF0E545C)
    val PoolSoft = Color(0xFFE6F8F9)
    val Rope = Color(0xFFFF5D73)
    val Gold = Color(0xFFF5B700)
    val GoldSoft = Color(0xFFFFF1C2)
    val Win = Color(0xFF2BB673)
    val Ink = Color(0xFF171D2B)
    val InkSoft = Color(0xFF566277)
    val InkMute = Color(0xFF8A94A6)
    val Line = Color(0xFFE6EAF1)
    val Chalk = Color(0xFFF4F6FA)
}
