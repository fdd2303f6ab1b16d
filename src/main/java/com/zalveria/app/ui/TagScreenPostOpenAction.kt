/*
 * Invoking it pushes a Post screen with the post's id onto nav.
 */
package com.zalveria.app.ui

internal class TagScreenPostOpenAction(
    private val nav: Nav,
    private val post: FeedPost,
) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.Post(post.id))
    }
}
