package com.zalveria.app.ui

// Обработчик нажатия метрики: передаёт её ключ в onMetric
@Suppress("FunctionName")
fun MetricClick(onMetric: (String) -> Unit, key: String): () -> Unit = { onMetric(key) }
