/*
 * Plays one item's entrance animation: it resets to zero, waits a stagger based on the item's grid
 * position, then springs to one.
 */
package com.zalveria.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

internal suspend fun playAppear(appear: Animatable<Float, AnimationVector1D>, row: Int, col: Int) {
    appear.snapTo(0f)
    // The delay counts two items per row, so row 1, col 1 waits (2 + 1) * 60 = 180 ms.
    delay((((row * 2) + col) * 60).toLong())
    appear.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 320f))
}
