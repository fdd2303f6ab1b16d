/*
 * Paints one rounded cell per STREAK entry, coloured by its value, as a canvas draw block.
 */
package com.zalveria.app.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws the streak as rows of seven cells, laid out from the right edge.
internal val heroStreakDrawer: DrawScope.() -> Unit = {
        val cell = 26.dp.toPx(); val gap = 7.dp.toPx()
        STREAK.forEachIndexed { i, s ->
            val col = i % 7; val row = i / 7
            // Column 0 sits flush with the right edge and later columns step left, while rows step
            // down; for example i = 9 gives col 2 and row 1, so x = width - 3*cell - 2*gap and y =
            // cell + gap.
            val x = size.width - cell - col * (cell + gap); val y = row * (cell + gap)
            val c = when (s) {
                // Values 1, 2 and 3 pick a colour; any other value gets faint translucent white.
                1 -> Color(0xFF0FA3B1); 2 -> Palette.rope; 3 -> Palette.gold
                else -> Color(0x1FFFFFFF)
            }
            drawRoundRect(c, Offset(x, y), Size(cell, cell), CornerRadius(7.dp.toPx()))
        }
}
