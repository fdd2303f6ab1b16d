/*
 * Posts the text as a story comment and clears the sending flag before checking the result; only a
 * successful reply clears the input.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zalveria.app.data.Api

import org.json.JSONObject

internal suspend fun postStoryComment(
    id: Int,
    text: String,
    onText: (String) -> Unit,
    sending: MutableState<Boolean>,
    rows: SnapshotStateList<JSONObject>,
) {
    val r = Api.post("stories/$id/comments", JSONObject().put("body", text))
    sending.value = false
    if (!r.ok) {
        return
    }
    // An ok reply with no comment object adds no row but still empties the text.
    r.json?.optJSONObject("comment")?.let { rows.add(it) }
    onText("")
}
