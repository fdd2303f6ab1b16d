/*
 * Builds a fixed set of 24dp Compose icons from SVG-style path strings. Two private builders turn
 * each path into an ImageVector: line strokes it with round caps and joins, and solid fills it.
 * Every public val is built once, when Ico is first accessed, and the same instance is reused
 * after that. The Bold variants reuse their base path with a heavier stroke. task picks one of
 * these icons from a string key.
 */
package com.zalveria.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object Ico {
    /**
     * The viewport is 24 units and the default size is 24dp, so one path unit is one dp at that
     * size. The stroke width is in viewport units and scales with the icon: at 48dp, the default
     * 1.9 draws as 3.8dp.
     */
    private fun line(d: String, width: Float = 1.9f): ImageVector =
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = width,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()

    /**
     * The path has a fill and no stroke, so only the area inside it is painted and the width
     * setting used by line plays no part.
     */
    private fun solid(d: String): ImageVector =
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            addPath(pathData = addPathNodes(d), fill = SolidColor(Color.Black))
        }.build()

    val home = line("M3 11l9-8 9 8v9a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z")
    /**
     * This has the same path as home and differs only in stroke width, 2.4 against the 1.9
     * default. The other Bold pairs follow the same rule.
     */
    val homeBold = line("M3 11l9-8 9 8v9a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z", 2.4f)
    val explore = line("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20zM16.2 7.8l-2 6.3-6.4 2.1 2-6.3z")
    val exploreBold = line("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20zM16.2 7.8l-2 6.3-6.4 2.1 2-6.3z", 2.4f)
    val activity = line("M22 12h-4l-3 9L9 3l-3 9H2")
    val activityBold = line("M22 12h-4l-3 9L9 3l-3 9H2", 2.5f)
    val grid = line("M4 4h6v6H4zM14 4h6v6h-6zM4 14h6v6H4zM14 14h6v6h-6z")
    val gridBold = line("M4 4h6v6H4zM14 4h6v6h-6zM4 14h6v6H4zM14 14h6v6h-6z", 2.4f)
    val workout = line("M6.5 6.5v11M17.5 6.5v11M3 9.5v5M21 9.5v5M6.5 12h11")
    val diet = line("M4 13h16a8 8 0 0 1-16 0zM8 9c0-2 2-2 2-4M13 9c0-2 2-2 2-4")
    val chat = line("M21 12a8 8 0 0 1-11.6 7.1L4 20l1-4.7A8 8 0 1 1 21 12z")
    val bell = line("M18 8a6 6 0 0 0-12 0c0 7-3 9-3 9h18s-3-2-3-9M13.7 21a2 2 0 0 1-3.4 0")

    val plus = line("M12 5v14M5 12h14", 2.4f)
    val image = line("M4 5h16v14H4zM8.5 11a1.8 1.8 0 1 0 0-3.6 1.8 1.8 0 0 0 0 3.6zM4 17l5-5 4 4 3-3 4 4")
    val story = line("M12 3a9 9 0 1 0 9 9M12 8v8M8 12h8")
    val pen = line("M4 20h4L19 9l-4-4L4 16zM14 6l4 4")

    /**
     * Both heart and heartFill use this one constant, so the outline and the filled version always
     * have the same shape.
     */
    private const val HEART =
        "M12 20.5s-7.5-4.6-9.2-9.4C1.7 7.7 3.9 4.5 7.1 4.5c1.9 0 3.4 1 4.9 3 1.5-2 3-3 4.9-3 3.2 0 5.4 3.2 4.3 6.6-1.7 4.8-9.2 9.4-9.2 9.4z"
    val heart = line(HEART)
    val heartFill = solid(HEART)
    val comment = line("M20 11.5a8 8 0 0 1-11.7 7.1L4 19.8l1.2-4.1A8 8 0 1 1 20 11.5z")
    val share = line("M4 12v7a1 1 0 0 0 1 1h14a1 1 0 0 0 1-1v-7M12 3v12M7.5 7.5L12 3l4.5 4.5")
    /**
     * Each h.01 segment is almost zero length. With round caps and width 3, each one draws as a
     * round dot about 3 units across.
     */
    val more = line("M5 12h.01M12 12h.01M19 12h.01", 3f)
    val flame = line(
        "M12 22c4 0 7-2.7 7-7 0-3.5-2.2-5.6-3.6-7.3-.5 1.8-1.5 3-2.9 3.5.4-3.3-1-6.4-3.5-8.2.2 3-1.3 4.8-2.8 6.6C4.9 11.2 5 13 5 15c0 4.3 3 7 7 7zM12 22c-1.7 0-3-1.2-3-3 0-1.6 1.2-2.6 2-3.6.4 1 1 1.6 1.8 1.8.3-.9.4-1.6.2-2.6 1.4.9 2 2.4 2 4.4 0 1.8-1.3 3-3 3z",
        1.7f,
    )

    /**
     * This stroke, 2.8, is heavier than the 2.4 of the Bold variants.
     */
    val check = line("M5 12.5l4.5 4.5L19 7.5", 2.8f)
    val scale = line("M5 4h14a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1zM8.5 9.5a5 5 0 0 1 7 0M12 9.5l1.2-1.8")
    val chevLeft = line("M15 6l-6 6 6 6", 2.4f)
    val chevRight = line("M9 6l6 6-6 6", 2.4f)
    val close = line("M6 6l12 12M18 6L6 18", 2.2f)
    val search = line("M11 18a7 7 0 1 0 0-14 7 7 0 0 0 0 14zM20 20l-4-4", 2f)
    val trophy = line("M8 21h8M12 17v4M7 4h10v5a5 5 0 0 1-10 0zM17 5h3v2a3 3 0 0 1-3 3M7 5H4v2a3 3 0 0 0 3 3")
    val sparkle =
        line("M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8zM19 16l.8 2.2L22 19l-2.2.8L19 22l-.8-2.2L16 19l2.2-.8z")
    val flip = line("M4 12a8 8 0 0 1 13.7-5.6L20 9M20 4v5h-5M20 12a8 8 0 0 1-13.7 5.6L4 15M4 20v-5h5", 2f)
    val poll = line("M5 20V11M12 20V5M19 20v-6", 2.4f)
    val question = line("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20zM9.1 9a3 3 0 0 1 5.8 1c0 2-3 3-3 3M12 17h.01", 2f)
    val star = solid("M12 3l2.8 5.7 6.2.9-4.5 4.4 1.1 6.2L12 17.3 6.4 20.2l1.1-6.2L3 9.6l6.2-.9z")
    val type = line("M4 7V5h16v2M9 19h6M12 5v14", 2.2f)
    val bookmark = line("M6 3h12v18l-6-4.5L6 21z")
    val bookmarkFill = solid("M6 3h12v18l-6-4.5L6 21z")
    val at = line("M16 12a4 4 0 1 1-8 0 4 4 0 0 1 8 0zM16 12v1.5a2.5 2.5 0 0 0 5 0V12a9 9 0 1 0-3.5 7.1", 2f)
    val hash = line("M5 9h14M5 15h14M10 4L8 20M16 4l-2 16", 2f)

    /**
     * Matching is exact and case-sensitive. Any unknown, empty or differently cased key falls back
     * to sparkle, so "Workout" returns sparkle rather than workout.
     */
    fun task(key: String): ImageVector = when (key) {
        "workout" -> workout
        "scale" -> scale
        "activity" -> activity
        "diet" -> diet
        else -> sparkle
    }
}
