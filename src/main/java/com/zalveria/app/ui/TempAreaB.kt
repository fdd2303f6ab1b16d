// TEMPORARY until area B (issue 3) lands: copies of area B's FeedPost (pending/.../FeedPost.kt),
// OpenPostAction (pending/.../OpenPostAction.kt) and FlameBadge (pending/.../MotivationCard.kt),
// and a minimal parsePost, so that area I compiles on its own. Delete this whole file at merge.
package com.zalveria.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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

/** A post of the stand-in's post_json shape. */
fun parsePost(o: JSONObject): FeedPost {
    val user = o.optJSONObject("user")
    val images = o.optJSONArray("images")
    return FeedPost(
        id = o.optInt("id"),
        body = o.optString("body"),
        images = (0 until (images?.length() ?: 0)).map { images!!.optString(it) },
        name = user?.optString("name").orEmpty(),
        username = user?.optString("username").orEmpty(),
        avatar = user?.optString("avatar").orEmpty(),
        createdAt = o.optString("created_at"),
        likes = o.optInt("likes"),
        comments = o.optInt("comments"),
        liked = o.optBoolean("liked"),
        saved = o.optBoolean("saved"),
    )
}

internal class OpenPostAction(
    private val nav: Nav,
    private val post: FeedPost
) : Function0<Unit> {
    override fun invoke() {
        nav.push(Screen.Post(post.id))
    }
}

@Composable
fun FlameBadge(on: Boolean, size: Int = 50) {
    val t = rememberInfiniteTransition(label = "flame")
    val s by t.animateFloat(
        initialValue = 1f, targetValue = if (on) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "s",
    )
    val r by t.animateFloat(
        initialValue = -3f, targetValue = if (on) 3f else -3f,
        animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "r",
    )
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.32f).dp))
            .background(
                if (on) Brush.linearGradient(listOf(Color(0xFFFFB347), Palette.rope))
                else Brush.linearGradient(listOf(Color(0x22FFFFFF), Color(0x11FFFFFF))),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Ico.flame, null,
            Modifier
                .size((size * 0.56f).dp)
                .graphicsLayer(scaleX = s, scaleY = s, rotationZ = if (on) r else 0f),
            tint = if (on) Color.White else Color(0x77FFFFFF),
        )
    }
}

internal class PostTileClickAction(
    private val nav: Nav,
    private val post: FeedPost,
) : Function0<Unit> {
    override fun invoke(): Unit {
        nav.push(Screen.Post(post.id))
    }
}
