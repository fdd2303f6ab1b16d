/*
 * Sends the inverse of the current comments-off flag to the server, stores the returned flags in
 * both states, then reports them to the optional callback and a toast.
 */
package com.zalveria.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api
import org.json.JSONObject

internal suspend fun toggleCommentsRequest(
    post: FeedPost,
    onCommentsChanged: ((Boolean, Boolean) -> Unit)?,
    context: Context,
    commentsOff: MutableState<Boolean>,
    commentsOpen: MutableState<Boolean>,
) {
    val r = Api.post("posts/${post.id}/comments-toggle", JSONObject().put("off", !commentsOff.value))
    if (r.ok) {
        // Without a server reply, the toggle is applied locally and comments open when they are not off.
        commentsOff.value = r.json?.optBoolean("comments_off") ?: !commentsOff.value
        // Reads commentsOff after it was updated above, so the fallback follows the new value.
        commentsOpen.value = r.json?.optBoolean("comments_open") ?: !commentsOff.value
        // Called only after both states hold their new values.
        onCommentsChanged?.invoke(commentsOff.value, commentsOpen.value)
        Toast.makeText(context, r.json?.optString("message").orEmpty(), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, error(r), Toast.LENGTH_LONG).show()
    }
}
