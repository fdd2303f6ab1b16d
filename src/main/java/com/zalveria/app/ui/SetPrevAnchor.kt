package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Сдвиг к предыдущему периоду
@Suppress("FunctionName")
fun SetPrevAnchor(report: JSONObject, anchorState: MutableState<String>): () -> Unit = {
    anchorState.value = report.optString("prev")
}
