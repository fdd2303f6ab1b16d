package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zalveria.app.data.Api
import org.json.JSONObject

// Posts a comment, appends the returned comment and bumps the post's comment count.
suspend fun sendComment(
    id: Int,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
    comments: SnapshotStateList<JSONObject>,
    post: MutableState<FeedPost?>,
    error: MutableState<String?>
) {
    val body = JSONObject().put("body", text.value)
    val r = Api.post("posts/$id/comments", body)
    // Cleared before branching, so the flag resets whether the request succeeded or failed.
    sending.value = false
    if (r.ok) {
        r.json?.optJSONObject("data")?.let { comments.add(it) }
        text.value = ""
        // A null post stays null.
        post.value = post.value?.let { it.copy(comments = it.comments + 1) }
    } else {
        error.value = error(r)
    }
}
