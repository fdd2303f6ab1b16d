/*
 * Builds a callback that clears the sent flag, the typed code and any error message together.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal fun resetCodeEntry(
    codeSent: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String?>,
): () -> Unit = {
        codeSent.value = false
        code.value = ""
        error.value = null
}
