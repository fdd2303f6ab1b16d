package com.zalveria.app.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Draws a 2x2 grid of rounded squares separated by a gap of 10% of the canvas.
internal val heroLogoDrawer: DrawScope.() -> Unit = {
        val gap = size.minDimension * 0.10f
        val tile = (size.minDimension - gap) / 2f
        listOf(0xFF0FA3B1, 0xFFFF5D73, 0xFFF5B700, 0xFF0FA3B1).forEachIndexed { i, c ->
            drawRoundRect(
                color = Color(c),
                topLeft = Offset((i % 2) * (tile + gap), (i / 2) * (tile + gap)),
                size = Size(tile, tile),
                cornerRadius = CornerRadius(tile * 0.27f)
            )
        }
}
