/*
 * Maps a list index to its post's key through the given function.
 */
package com.zalveria.app.ui

private class TagScreenItemKey(
    private val items: List<FeedPost>,
    private val key: (FeedPost) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
