package com.zalveria.app.ui

// TEMPORARY until area B (feed) lands: copies of B's FeedPost and PostTileClickAction and a minimal
// parsePost, only so that area E compiles and runs in its own branch. Delete this file at merge.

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

internal class PostTileClickAction(
    private val nav: Nav,
    private val post: FeedPost,
) : Function0<Unit> {
    override fun invoke(): Unit {
        nav.push(Screen.Post(post.id))
    }
}

fun parsePost(p: JSONObject): FeedPost {
    val u = p.optJSONObject("user") ?: JSONObject()
    val imgs = p.optJSONArray("images")
    return FeedPost(
        p.optInt("id"), p.optString("body"), (0 until (imgs?.length() ?: 0)).map { imgs!!.optString(it) },
        u.optString("name"), u.optString("username"), u.optString("avatar"), p.optString("created_at"),
        p.optInt("likes"), p.optInt("comments"), p.optBoolean("liked"), p.optBoolean("saved"),
    )
}
