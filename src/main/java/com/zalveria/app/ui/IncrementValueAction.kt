/*
 * A callable that raises the shared value by one step using step.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class IncrementValueAction(private val value: MutableState<String>) : () -> Unit {

    override operator fun invoke() {
        step(value, 1)
    }

}
