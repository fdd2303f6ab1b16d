package com.zalveria.app.ui

/** Opens the detail screen of the tapped post. */
internal class PostTileClickAction(
    private val nav: Nav,
    private val post: FeedPost,
) : Function0<Unit> {
    override fun invoke() {
        // Only the id is pushed, so the detail screen works from the id alone.
        nav.push(Screen.Post(post.id))
    }
}
