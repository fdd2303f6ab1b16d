/*
 * A text-change callback that stores the typed note cut to its first 300 characters.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class NoteLimiter(private val note: MutableState<String>) : (String) -> Unit {

    override operator fun invoke(text: String) {
        note.value = text.take(300)
    }

}
