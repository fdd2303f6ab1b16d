package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

// Выбор метрики
@Suppress("FunctionName")
fun SetMetric(metricState: MutableState<String>): (String) -> Unit = { metricState.value = it }
