/*
 * Builds a text-change callback that stores each new value in login unchanged.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal fun loginChangeHandler(
    login: MutableState<String>,
): (String) -> Unit = { login.value = it }
