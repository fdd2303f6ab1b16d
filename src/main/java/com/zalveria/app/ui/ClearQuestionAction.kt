/*
 * Callback that resets the question state, switching it off and emptying the question text.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class ClearQuestionAction(
    private val questionOn: MutableState<Boolean>,
    private val question: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        questionOn.value = false
        question.value = ""
    }
}
