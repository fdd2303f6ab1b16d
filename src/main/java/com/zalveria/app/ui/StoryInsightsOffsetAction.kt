/*
 * A callback that takes an Offset, ignores it and does nothing.
 */
package com.zalveria.app.ui

import androidx.compose.ui.geometry.Offset

internal object StoryInsightsOffsetAction : (Offset) -> Unit {
    override fun invoke(position: Offset) {}
}
