/*
 * Builds the enter and exit animation pair for AnimatedContent by comparing the initial and target
 * entries, combining horizontal slides with fades and taking start and end positions from the
 * offset objects. Only the Int in each pair decides the direction; the Screen plays no part in the
 * choice.
 */
package com.zalveria.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// Slides one way when the pair's first value grows, the other way when it shrinks, and fades/scales otherwise.
internal object ScreenTransition : (AnimatedContentTransitionScope<Pair<Int, Screen>>) -> ContentTransform {
    /**
     * In both slide branches the outgoing fade lasts 200 ms, shorter than the 300–320 ms slides,
     * so the old screen is invisible before its movement ends.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Pair<Int, Screen>>): ContentTransform {
        // Equal first values make both flags false and fall through to the fade-and-scale branch,
        // which enters at 97% scale: 2 to 2 takes that path.
        val forward = scope.targetState.first > scope.initialState.first
        // The back case mirrors the forward case with 300 ms slides: incoming starts a sixth to
        // the right and outgoing leaves a third to the left.
        val back = scope.targetState.first < scope.initialState.first
        // In the forward case incoming content starts a third of the width to the left and
        // outgoing moves a sixth to the right: at a width of 1080 that is -360 and 180.
        return if (forward) {
            (
                slideInHorizontally(
                    animationSpec = tween(320, easing = FastOutSlowInEasing),
                    initialOffsetX = ForwardSlideInOffset
                ) + fadeIn(animationSpec = tween(260), initialAlpha = .0f)
            ) togetherWith (
                slideOutHorizontally(
                    animationSpec = tween(320, easing = FastOutSlowInEasing),
                    targetOffsetX = ForwardSlideOutOffset
                ) + fadeOut(animationSpec = tween(200), targetAlpha = .0f)
            )
        } else if (back) {
            (
                slideInHorizontally(
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                    initialOffsetX = BackSlideInOffset
                ) + fadeIn(animationSpec = tween(240), initialAlpha = .0f)
            ) togetherWith (
                slideOutHorizontally(
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                    targetOffsetX = BackSlideOutOffset
                ) + fadeOut(animationSpec = tween(200), targetAlpha = .0f)
            )
        } else {
            (
                fadeIn(animationSpec = tween(220), initialAlpha = .0f) +
                    scaleIn(animationSpec = tween(260), initialScale = .97f)
            ) togetherWith fadeOut(animationSpec = tween(140), targetAlpha = .0f)
        }
    }
}
