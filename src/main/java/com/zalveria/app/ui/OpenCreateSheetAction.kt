/*
 * Shows the create sheet by setting to true the open state it shares with CloseCreateSheetAction.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class OpenCreateSheetAction(
    private val createOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        createOpenState.value = true
    }
}
