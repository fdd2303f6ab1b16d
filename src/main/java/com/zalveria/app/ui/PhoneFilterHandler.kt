/*
 * Builds a callback that keeps only the digits of the phone input, capped at eleven characters.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal fun phoneFilterHandler(phone: MutableState<String>): (String) -> Unit =
    { v ->
        phone.value = v.filter { c -> c.isDigit() }.take(11)
    }
