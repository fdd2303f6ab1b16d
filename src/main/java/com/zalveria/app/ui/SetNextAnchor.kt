package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Сдвиг к следующему периоду
@Suppress("FunctionName")
fun SetNextAnchor(report: JSONObject, anchorState: MutableState<String>): () -> Unit = {
    anchorState.value = report.optString("next")
}
