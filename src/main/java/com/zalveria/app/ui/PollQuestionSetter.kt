/*
 * Stores typed text as the poll question, cut to its first 100 characters.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class PollQuestionSetter(
    private val pollQuestion: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        pollQuestion.value = text.take(100)
    }
}
