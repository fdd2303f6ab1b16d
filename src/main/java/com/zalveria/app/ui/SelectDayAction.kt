/*
 * A click handler that copies its fixed day string into the shared day state.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class SelectDayAction(
    private val selectedDay: String,
    private val day: MutableState<String>
) : () -> Unit {

    override operator fun invoke() {
        day.value = selectedDay
    }

}
