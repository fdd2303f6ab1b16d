/*
 * Wraps LoginScreenActions.sendCode in a no-argument callback. The state holders themselves are
 * passed, not their values, so each call works on the current state.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun sendCodeAction(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    phone: MutableState<String>,
    codeSent: MutableState<Boolean>,
    code: MutableState<String>,
    wait: MutableIntState,
): () -> Unit = {
        LoginScreenActions.sendCode(scope, error, busy, phone, codeSent, code, wait)
}
