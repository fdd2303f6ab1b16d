package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Вызывает onStop и через паузу инкрементирует счётчик обновления
@Suppress("FunctionName")
fun StopAndRefresh(onStop: () -> Unit, scope: CoroutineScope, refreshTickState: MutableState<Int>): () -> Unit = {
    onStop()
    scope.launch { bumpRefreshTickAfterDelay(refreshTickState) }
}
