/*
 * Draws three Canvas-based Compose charts: concentric progress rings, a donut of proportional
 * shares, and a bar chart with gridlines, a dashed goal line and a row of text labels. All
 * geometry is derived from the draw scope's size, so the charts scale with the modifier that sizes
 * them. Colors are matched to values by index, so each colors list needs at least as many entries
 * as the values drawn.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/** Concentric activity rings. Values are 0-1 progress. */
@Composable
fun Rings(values: List<Float>, colors: List<Color>, modifier: Modifier = Modifier, track: Color = Color(0x24FFFFFF)) {
    Canvas(modifier) {
        // Stroke is 8.5% of the smaller side, so a 200px canvas gives a 17px stroke.
        val stroke = size.minDimension * 0.085f
        values.forEachIndexed { i, v ->
            val offset = stroke / 2f + i * stroke * 1.45f
            val sz = Size(size.width - offset * 2f, size.height - offset * 2f)
            drawArc(track, -90f, 360f, false, Offset(offset, offset), sz, style = Stroke(stroke, cap = StrokeCap.Round))
            // Values of zero or below show only the track; positive values are clamped to 0.01–1,
            // so even tiny progress shows a 3.6° sliver.
            if (v > 0f) {
                drawArc(
                    colors[i], -90f, 360f * min(v.coerceAtLeast(0.01f), 1f), false,
                    Offset(offset, offset), sz, style = Stroke(stroke, cap = StrokeCap.Round)
                )
            }
        }
    }
}

/** Donut chart with proportional segments. */
@Composable
fun Donut(shares: List<Float>, colors: List<Color>, modifier: Modifier = Modifier, track: Color = Palette.line) {
    Canvas(modifier) {
        val stroke = size.minDimension * 0.18f
        val offset = stroke / 2f
        // Subtracting the whole stroke keeps the arc's centerline half a stroke in from each edge,
        // so the thick stroke is not clipped.
        val sz = Size(size.width - stroke, size.height - stroke)
        drawArc(track, 0f, 360f, false, Offset(offset, offset), sz, style = Stroke(stroke))
        val total = shares.sum()
        // An empty or non-positive total leaves just the track and avoids dividing by zero.
        if (total <= 0f) return@Canvas
        var angle = -90f
        shares.forEachIndexed { i, s ->
            if (s <= 0f) return@forEachIndexed
            // Shares 1 and 3 give sweeps of 90° and 270°, starting from 12 o'clock.
            val sweep = 360f * s / total
            drawArc(
                colors[i], angle, max(sweep - 1.5f, 1f), false, Offset(offset, offset), sz,
                style = Stroke(stroke)
            )
            angle += sweep
        }
    }
}

/** Bar chart with a dashed goal line and labels below. */
@Composable
fun BarChart(
    values: List<Float>,
    labels: List<String>,
    color: Color,
    goal: Float?,
    modifier: Modifier = Modifier,
) {
    // The scale is at least 1 and includes the goal, so the goal line always fits.
    val maxV = max(1f, max(values.maxOrNull() ?: 1f, goal ?: 0f))
    // Ties pick the first index; no bar is highlighted when the largest value is not positive.
    val bestIdx = values.indices.maxByOrNull { values[it] }?.takeIf { values[it] > 0f }
    Column(modifier, Arrangement.Top, Alignment.Start) {
        // The bars keep a fixed height.
        Canvas(Modifier.fillMaxWidth().height(150.dp)) {
            // Empty values still give n = 1, keeping the width division valid.
            val n = max(1, values.size)
            val gap = (if (n > 14) 2 else 6).dp.toPx()
            val barW = (size.width - gap * (n - 1)) / n
            val bottom = size.height
            val topPad = 6.dp.toPx()
            val range = size.height - topPad
            for (f in listOf(0.25f, 0.5f, 0.75f, 1f)) {
                val y = bottom - range * f
                drawLine(Palette.line, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
            }
            values.forEachIndexed { i, v ->
                val h = if (v > 0f) max(4.dp.toPx(), range * v / maxV) else 2.dp.toPx()
                val x = (n - 1 - i) * (barW + gap) // first value on the right
                val c = if (v <= 0f) Palette.line
                else if (i == bestIdx) color
                else color.copy(alpha = 0.75f)
                drawRoundRect(
                    c,
                    topLeft = Offset(x, bottom - h),
                    size = Size(barW, h),
                    cornerRadius = CornerRadius(min(barW / 2, 4.dp.toPx())),
                )
            }
            if (goal != null && goal > 0f) {
                // Goals above the scale are drawn at the top edge.
                val y = bottom - range * min(goal / maxV, 1f)
                var x = 0f
                val step = 13.dp.toPx()
                while (x < size.width) {
                    // Dashes are 8dp long every 13dp, and the last one is clipped at the right
                    // edge.
                    drawLine(Palette.gold, Offset(x, y), Offset(min(x + 8.dp.toPx(), size.width), y), 1.5f.dp.toPx())
                    x += step
                }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            // Labels share the width equally in list order from left to right, while bars put
            // index 0 on the right.
            labels.forEach { l ->
                Text(
                    l, color = Palette.inkMute, fontSize = 10.sp, textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
