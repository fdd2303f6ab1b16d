/*
 * Flushes pending sync, then loads the activity report for the current period and anchor,
 * reporting progress, result and error through the given states; a failed request keeps the
 * previous report.
 */
package com.zalveria.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api
import com.zalveria.app.data.Sync
import org.json.JSONObject

// Загрузка отчёта активности за выбранный период/якорь (с синком)
suspend fun loadActivityReport(
    context: Context,
    loadingState: MutableState<Boolean>,
    periodState: MutableState<String>,
    anchorState: MutableState<String>,
    reportState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
) {
    loadingState.value = true
    Sync.flush(context)
    val anchor = anchorState.value
    // An empty anchor leaves out the d parameter, so period week with anchor "" requests
    // activity/report?period=week.
    val r = Api.get("activity/report?period=${periodState.value}" + if (anchor.isNotEmpty()) "&d=$anchor" else "")
    loadingState.value = false
    if (r.ok) {
        reportState.value = r.json
        errorState.value = null
    } else {
        errorState.value = r.message()
    }
}
