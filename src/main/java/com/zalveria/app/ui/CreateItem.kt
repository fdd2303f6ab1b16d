/*
 * Holds one create option's title, subtitle, icon, colour list and the Screen that choosing it
 * opens.
 */
package com.zalveria.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class CreateItem(
    val title: String,
    val sub: String,
    val icon: ImageVector,
    val colors: List<Color>,
    val target: Screen,
)
