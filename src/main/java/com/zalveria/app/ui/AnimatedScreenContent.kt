package com.zalveria.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * Draws the Screen from each entry and gives it callbacks that bump meTickState or clear
 * unreadNotificationsState.
 */
internal fun AnimatedScreenContent(
    nav: Nav,
    host: Host,
    myUsername: String,
    meState: MutableState<JSONObject?>,
    meTickState: MutableState<Int>,
    unreadNotificationsState: MutableState<Int>,
): @Composable AnimatedContentScope.(Pair<Int, Screen>) -> Unit = { entry ->
    val top = entry.second
    // Read on every run and passed on as is, which may be null.
    val me = meState.value
    // Callbacks are remembered so the same instances survive recomposition. The lambda reads
    // meTickState when called, so each call adds one to the current value.
    val invalidateMe = remember { { meTickState.value = meTickState.value + 1 } }
    val resetUnread = remember { { unreadNotificationsState.value = 0 } }
    ScreenContent(top, nav, host, me, myUsername, invalidateMe, resetUnread)
}
