/*
 * Callback that resets the poll state, switching the poll off and emptying its question text.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class ClearPollAction(
    private val pollOn: MutableState<Boolean>,
    private val pollQuestion: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        pollOn.value = false
        pollQuestion.value = ""
    }
}
