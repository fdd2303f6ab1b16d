/*
 * Holds one feed post's text, images, author, counts and the viewer's like and save state. The
 * fields from saved onward have defaults, so callers may leave them out.
 */
package com.zalveria.app.ui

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
