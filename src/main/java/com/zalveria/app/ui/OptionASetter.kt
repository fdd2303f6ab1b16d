/*
 * Stores typed text as option A, cut to its first 40 characters.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class OptionASetter(
    private val optionA: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        optionA.value = v.take(40)
    }
}
