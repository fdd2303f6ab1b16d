package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api
import org.json.JSONObject

/** Loads the motivation and, while the display name is still empty, the user's name for the feed. */
suspend fun loadFeedData(
    motivationState: MutableState<JSONObject?>,
    myNameState: MutableState<String>,
) {
    val m = Api.get("motivation")
    // A missing body or data object leaves the previous motivation unchanged.
    m.json?.optJSONObject("data")?.let { motivationState.value = it }
    // The name is fetched only while it is empty, so a name that is already set is never
    // overwritten.
    if (myNameState.value.isEmpty()) {
        val me = Api.get("me")
        me.json?.optJSONObject("data")?.let { myNameState.value = it.optString("name") }
    }
}
