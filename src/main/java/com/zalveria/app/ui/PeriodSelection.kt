package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

// Обработчик выбора периода: сменить период и сбросить якорь
@Suppress("FunctionName")
fun PeriodSelection(key: String, periodState: MutableState<String>, anchorState: MutableState<String>): () -> Unit = {
    periodState.value = key
    anchorState.value = ""
}
