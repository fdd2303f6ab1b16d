/*
 * Hides the create sheet by writing false into the open state it shares with
 * OpenCreateSheetAction.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class CloseCreateSheetAction(
    private val createOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        createOpenState.value = false
    }
}
