/*
 * Toggles between two screen modes and clears the error, code and code-sent state for the mode
 * being left.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ToggleModeAction(
    private val mode: MutableIntState,
    private val error: MutableState<String?>,
    private val codeSent: MutableState<Boolean>,
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Computing 1 - value swaps 0 and 1.
        mode.intValue = 1 - mode.intValue; error.value = null; codeSent.value = false; code.value = ""
    }
}
