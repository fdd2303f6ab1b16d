/*
 * Stores each switch change in remind first, then launches saveReminder on scope without waiting
 * for it to finish.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemindToggleHandler(
    private val scope: CoroutineScope,
    private val remind: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) {
        remind.value = v
        scope.launch { v.saveReminder() }
    }
}
