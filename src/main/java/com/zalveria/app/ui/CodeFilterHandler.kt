/*
 * Builds a callback that keeps only the digits of the input, capped at eight.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal fun codeFilterHandler(code: MutableState<String>): (String) -> Unit =
    { v ->
        code.value = v.filter { c -> c.isDigit() }.take(8)
    }
