package com.zalveria.app.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Lowers the remaining wait by one after a second; relaunched whenever the wait changes.
internal suspend fun countdownTick(wait: MutableIntState) {
    // At zero or below it returns at once, so ticking stops.
    if (wait.intValue > 0) {
        delay(1000)
        wait.intValue = wait.intValue - 1
    }
}
