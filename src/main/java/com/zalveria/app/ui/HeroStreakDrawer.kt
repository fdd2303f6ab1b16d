package com.zalveria.app.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws the streak as rows of seven cells, laid out from the right edge.
internal val heroStreakDrawer: DrawScope.() -> Unit = {
        val sp = 26.dp.toPx(); val g = 7.dp.toPx()
        STREAK.forEachIndexed { i, s ->
            val col = i % 7; val row = i / 7
            // Column 0 sits flush with the right edge, and each later column steps left by cell
            // plus gap, 33dp.
            val x = size.width - sp - col * (sp + g); val y = row * (sp + g)
            val c = when (s) {
                // Any other value draws a faint empty cell.
                1 -> Color(0xFF0FA3B1); 2 -> Color(0xFFFF5D73); 3 -> Color(0xFFF5B700)
                else -> Color(0x1FFFFFFF)
            }
            drawRoundRect(c, Offset(x, y), Size(sp, sp), CornerRadius(7.dp.toPx()))
        }
}
