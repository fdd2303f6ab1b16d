package com.zalveria.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/**
 * Draws the Screen from each entry and gives it callbacks that bump meTickState or clear
 * unreadNotificationsState.
 */
internal class AnimatedScreenContent(
    private val nav: Nav,
    private val host: Host,
    private val myUsername: String,
    private val meState: MutableState<JSONObject?>,
    private val meTickState: MutableState<Int>,
    private val unreadNotificationsState: MutableState<Int>,
) : (AnimatedContentScope, Pair<Int, Screen>, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: Pair<Int, Screen>,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C180@8443L12,180@8479L27,180@8380L127:AppRoot.kt#ewzg2e")
        // Start and end tracing sit behind the same check, so they always come in pairs.
        if (isTraceInProgress()) {
            traceEventStart(-1346172433, changed, -1, "com.zalveria.app.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:180)")
        }
        val top = entry.second
        // Read on every run and passed on as is, which may be null.
        val me = meState.value
        composer.startReplaceableGroup(-1122315055)
        sourceInformation(composer, "CC(remember):AppRoot.kt#9igjgp")
        // Callbacks are remembered so the same instances survive recomposition.
        val invalidateMe = composer.rememberedValue().let {
            // Built only on the first pass. The lambda reads meTickState when called, so each call
            // adds one to the current value.
            if (it == Composer.Empty) {
                { meTickState.value = meTickState.value + 1 }.also { f -> composer.updateRememberedValue(f) }
            } else {
                it
            }
        } as (() -> Unit)
        // Each remembered callback has its own group with a distinct id, so the two stored values
        // never trade places.
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1122313888)
        sourceInformation(composer, "CC(remember):AppRoot.kt#9igjgp")
        val resetUnread = composer.rememberedValue().let {
            if (it == Composer.Empty) {
                { unreadNotificationsState.value = 0 }.also { f -> composer.updateRememberedValue(f) }
            } else {
                it
            }
        } as (() -> Unit)
        composer.endReplaceableGroup()
        ScreenContent(top, nav, host, me, myUsername, invalidateMe, resetUnread, composer, 1773568)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
