package com.zalveria.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Root layout over shared mutable state, so changes to the counters, profile or sheet flag
 * recompose it.
 */
internal class AppRootContent(
    private val nav: Nav,
    private val fullScreen: Boolean,
    private val screen: Screen,
    private val showTabs: Boolean,
    private val streak: MutableState<Int>,
    private val unreadNotifications: MutableState<Int>,
    private val unreadMessages: MutableState<Int>,
    private val host: Host,
    private val myUsername: String,
    private val me: MutableState<JSONObject?>,
    private val meTick: MutableState<Int>,
    private val createOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize().background(Palette.Chalk)) {
            Column(Modifier.fillMaxSize()) {
                if (!fullScreen) {
                    // Back is offered only when something lies beneath the current screen on the
                    // stack.
                    TopBar(
                        title = titleOf(screen),
                        onFeed = screen == Screen.Feed,
                        canBack = nav.stack.size > 1,
                        onBack = { nav.back() },
                        streak = streak.value,
                        onStreak = { nav.go(Screen.Streak) },
                        unreadNotifications = unreadNotifications.value > 0,
                        onNotifications = { nav.go(Screen.Notifications) },
                        unreadMessages = unreadMessages.value > 0,
                        onMessages = { nav.go(Screen.Messages) },
                        heroChrome = screen.isTab,
                    )
                }
                // The weight lets the screen area take all height left between the optional top
                // and bottom bars.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Target state pairs the back-stack depth with the screen shown.
                    val depth = nav.stack.size
                    // Only the stack depth is the content key, so a fade runs only when the depth
                    // changes; swapping the screen at the same depth (such as moving between tabs)
                    // re-renders in place without a transition.
                    AnimatedContent(
                        targetState = depth to screen,
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label = "screens",
                        contentKey = { it.first },
                    ) { (_, target) ->
                        ScreenContent(target, nav, host, myUsername, me.value, { meTick.value++ }, unreadNotifications)
                    }
                }
                if (showTabs) BottomBar(nav, { createOpen.value = true })
            }
            // Drawn after the Column inside the outer Box so the sheet sits above both bars and
            // the screen area. Picking closes the sheet first, then opens a new Editor with no
            // room.
            CreateSheet(
                open = createOpen.value,
                onDismiss = { createOpen.value = false },
                onPick = {
                    createOpen.value = false
                    nav.go(Screen.Editor(roomId = null))
                },
            )
        }
    }
}
