package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Клик "поделиться": запускает публикацию в фоне
@Suppress("FunctionName")
fun ShareClick(scope: CoroutineScope, onOpenPost: (Int) -> Unit, errorState: MutableState<String?>): (Int) -> Unit = { id ->
    scope.launch { shareAndOpenPost(id, onOpenPost, errorState) }
}
