package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api

// Публикует тренировку в посты и переходит к новому посту
suspend fun shareAndOpenPost(id: Int, onOpenPost: (Int) -> Unit, errorState: MutableState<String?>) {
    val res = Api.post("activity/$id/share")
    if (res.ok) {
        // A missing json body or post_id yields 0, which is still passed to onOpenPost.
        val pid = res.json?.optInt("post_id") ?: 0
        onOpenPost(pid)
    } else {
        errorState.value = error(res)
    }
}
