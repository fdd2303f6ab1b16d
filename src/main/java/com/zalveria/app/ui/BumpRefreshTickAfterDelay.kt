package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// После короткой задержки инкрементирует счётчик обновления
suspend fun bumpRefreshTickAfterDelay(refreshTickState: MutableState<Int>) {
    // The refresh comes 600 ms after the call, not immediately.
    delay(600)
    refreshTickState.value = refreshTickState.value + 1
}
