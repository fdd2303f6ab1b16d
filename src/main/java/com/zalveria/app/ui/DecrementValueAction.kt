/*
 * A callable that lowers the shared value by one step using step.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class DecrementValueAction(private val value: MutableState<String>) : () -> Unit {

    override operator fun invoke() {
        step(value, -1)
    }

}
