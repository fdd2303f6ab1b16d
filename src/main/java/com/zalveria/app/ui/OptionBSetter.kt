/*
 * Stores typed text as option B, cut to its first 40 characters.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class OptionBSetter(
    private val optionB: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        optionB.value = v.take(40)
    }
}
