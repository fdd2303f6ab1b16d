/*
 * Builds the app's root layout: an optional top bar, an animated screen area filling the remaining
 * height, an optional bottom tab bar, and a create sheet drawn over all of them. AppRootContent
 * takes the navigation, the current screen and shared MutableState holders at construction, and
 * invoke renders them. Because invoke reads the states' values, changes to the streak, unread
 * counts or sheet flag recompose this layout.
 */
package com.zalveria.app.ui

import androidx.compose.animation.AnimatedContent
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
 * fullScreen, screen and showTabs are plain values, so only a new instance can change them; the
 * MutableState fields are shared holders whose updates show without rebuilding the instance.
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
    /**
     * As an operator invoke, the instance is called like a composable function, e.g.
     * AppRootContent(...)().
     */
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize().background(Palette.chalk)) {
            Column(Modifier.fillMaxSize()) {
                // fullScreen hides only the top bar; the bottom bar depends on showTabs alone.
                if (!fullScreen) {
                    // Back shows only when the stack holds more than one entry. Unread counts
                    // become booleans, so 1 and 5 give the same badge.
                    TopBar(
                        title = titleOf(screen),
                        onFeed = screen == Screen.Feed,
                        canBack = nav.stack.size > 1,
                        onBack = PopAction(nav),
                        streak = streak.value,
                        onStreak = { nav.go(Screen.Streak) },
                        unreadNotifications = unreadNotifications.value > 0,
                        onNotifications = PushNotificationsAction(nav),
                        unreadMessages = unreadMessages.value > 0,
                        onMessages = PushMessagesAction(nav),
                        heroChrome = screen.isTab,
                    )
                }
                // weight(1f) gives this area all height left after the bars, which keep their
                // natural size.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Target state pairs the back-stack depth with the screen shown: the depth
                    // sets the slide's direction and the screen is the content key.
                    val depth = nav.stack.size
                    // unreadNotifications is passed as the same holder the top bar reads, so a
                    // change made by a screen updates the badge.
                    AnimatedContent(
                        targetState = depth to screen,
                        transitionSpec = ScreenTransition,
                        label = "screens",
                        contentKey = ScreenContentKey,
                        content = AnimatedScreenContent(nav, host, myUsername, me, meTick, unreadNotifications),
                    )
                }
                // The bottom bar's create action only sets createOpen; the sheet drawn below
                // reacts to it.
                if (showTabs) BottomBar(nav, OpenCreateSheetAction(createOpen))
            }
            // Drawn after the Column inside the outer Box so the sheet sits above both bars and
            // the screen area. A pick closes the sheet first, then opens the item's target.
            CreateSheet(
                open = createOpen.value,
                onDismiss = CloseCreateSheetAction(createOpen),
                onPick = CreateSheetSelection(nav, createOpen),
            )
        }
    }
}
