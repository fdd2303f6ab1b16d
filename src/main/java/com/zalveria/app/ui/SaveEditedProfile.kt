/*
 * Sends the edited profile fields, plus an avatar if one was picked, as one upload to the me
 * endpoint, then either runs onSaved and leaves the screen or shows the server message.
 */
package com.zalveria.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api

suspend fun saveEditedProfile(
    context: Context, onSaved: () -> Unit, nav: Nav,
    nameState: MutableState<String>, usernameState: MutableState<String>,
    bioState: MutableState<String>, isPrivateState: MutableState<Boolean>,
    commentsOffPostsState: MutableState<Boolean>,
    commentsOffStoriesState: MutableState<Boolean>,
    newAvatarState: MutableState<Uri?>, busyState: MutableState<Boolean>,
    errorState: MutableState<String>
) {
    // Flags go as text, so a private account with comments turned off on posts sends is_private 1
    // and comments_off_posts 1.
    val fields = listOf(
        "_method" to "PUT",
        "name" to nameState.value,
        "username" to usernameState.value,
        "bio" to bioState.value,
        "is_private" to if (isPrivateState.value) "1" else "0",
        "comments_off_posts" to if (commentsOffPostsState.value) "1" else "0",
        "comments_off_stories" to if (commentsOffStoriesState.value) "1" else "0"
    )
    val avatarUri = newAvatarState.value
    val files = if (avatarUri != null) listOf("avatar" to avatarUri) else emptyList()
    val r = Api.upload(context, "me", fields, files)
    // Cleared before the result is checked, so busy ends on success and failure alike.
    busyState.value = false
    if (r.ok) {
        onSaved(); nav.pop()
    } else {
        errorState.value = r.message()
    }
}
