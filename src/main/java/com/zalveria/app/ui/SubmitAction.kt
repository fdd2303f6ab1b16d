/*
 * Wraps LoginScreenActions.submit in a no-argument callback, forwarding every argument in the same
 * order it was received. The holders are passed as objects, not as snapshots of their values, so
 * each click works on whatever mode, fields and flags hold at that moment.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun submitAction(
    scope: CoroutineScope,
    mode: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    login: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    codeSent: MutableState<Boolean>,
    phone: MutableState<String>,
    code: MutableState<String>,
    wait: MutableIntState,
): () -> Unit = {
        LoginScreenActions.submit(
            scope, mode, error, busy, login, password, onLoggedIn, codeSent, phone, code, wait,
        )
}
