package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Клик "удалить": запускает удаление в фоне
@Suppress("FunctionName")
fun DeleteClick(scope: CoroutineScope, refreshTickState: MutableState<Int>): (Int) -> Unit = { id ->
    scope.launch { deleteActivityAndRefresh(id, refreshTickState) }
}
