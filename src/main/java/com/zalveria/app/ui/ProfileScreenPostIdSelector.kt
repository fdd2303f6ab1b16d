package com.zalveria.app.ui

/** Grid item key: the post's id. */
internal object ProfileScreenPostIdSelector : Function1<FeedPost, Any?> {
    /**
     * Keys must be unique in the grid, and the lazy grid throws on duplicate post ids.
     */
    override fun invoke(post: FeedPost): Any {
        return post.id
    }
}
