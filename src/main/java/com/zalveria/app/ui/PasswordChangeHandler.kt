/*
 * Builds a text-change callback that stores each new value in password unchanged.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal fun passwordChangeHandler(
    password: MutableState<String>,
): (String) -> Unit = { password.value = it }
