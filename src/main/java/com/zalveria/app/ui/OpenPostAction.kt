/*
 * Pushes Screen.Post for the captured post's id onto nav.
 */
package com.zalveria.app.ui

internal class OpenPostAction(
    private val nav: Nav,
    private val post: FeedPost
) : Function0<Unit> {
    override fun invoke() {
        nav.push(Screen.Post(post.id))
    }
}
