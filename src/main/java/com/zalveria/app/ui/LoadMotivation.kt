/*
 * Fetches motivation and stores its data object in the state, leaving the state unchanged when the
 * response has no JSON or data object.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api
import org.json.JSONObject

suspend fun loadMotivation(motivationState: MutableState<JSONObject?>) {
    val m = Api.get("motivation")
    m.json?.optJSONObject("data")?.let { motivationState.value = it }
}
