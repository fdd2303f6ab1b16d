// TEMPORARY until area B (feed, post card) lands: a minimal PostCard and parsePost with the
// signatures that ExploreItemContent calls, and copies of area B's FeedPost and OpenPostAction.
// Delete this whole file at the merge with area B.
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Defaults let callers omit the trailing flags and liker fields.
 */
data class FeedPost(
    val id: Int,
    val body: String,
    val images: List<String>,
    val name: String,
    val username: String,
    val avatar: String,
    val createdAt: String,
    val likes: Int,
    val comments: Int,
    val liked: Boolean,
    val saved: Boolean = false,
    val likedByName: String = "",
    val likedByAvatar: String = "",
    val commentsOpen: Boolean = true,
    val commentsOff: Boolean = false,
)

internal class OpenPostAction(
    private val nav: Nav,
    private val post: FeedPost
) : Function0<Unit> {
    override fun invoke() {
        // Pushes the post screen onto the nav stack, keyed by this post's id.
        nav.push(Screen.Post(post.id))
    }
}

fun parsePost(o: JSONObject): FeedPost {
    val u = o.optJSONObject("user")
    val images = o.optJSONArray("images")
    return FeedPost(
        id = o.optInt("id"),
        body = o.optString("body"),
        images = if (images == null) emptyList() else (0 until images.length()).map { images.optString(it) },
        name = u?.optString("name").orEmpty(),
        username = u?.optString("username").orEmpty(),
        avatar = u?.optString("avatar").orEmpty(),
        createdAt = o.optString("created_at"),
        likes = o.optInt("likes"),
        comments = o.optInt("comments"),
        liked = o.optBoolean("liked"),
    )
}

@Composable
fun PostCard(
    post: FeedPost,
    onDelete: () -> Unit,
    onClick: () -> Unit,
    onClickShare: () -> Unit,
    onClickLike: (FeedPost) -> Unit,
    onClickComment: (FeedPost) -> Unit,
    imageBlend: String,
) {
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp)) {
        Text(post.name, color = Palette.ink)
        Text(post.body, Modifier.clickable(onClick = onClick), color = Palette.ink)
        Row {
            Icon(Ico.heart, "پسندیدن", Modifier.clickable { onClickLike(post) })
            Icon(Ico.comment, "نظرها", Modifier.clickable { onClickComment(post) })
            Icon(Ico.share, "اشتراک‌گذاری", Modifier.clickable(onClick = onClickShare))
        }
    }
}
