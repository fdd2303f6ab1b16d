/*
 * Stores typed text as the question, cut to its first 120 characters.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class QuestionSetter(
    private val question: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        question.value = text.take(120)
    }
}
