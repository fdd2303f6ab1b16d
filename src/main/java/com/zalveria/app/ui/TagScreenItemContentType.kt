/*
 * Turns a per-post content-type function into a lookup by list index.
 */
package com.zalveria.app.ui

private class TagScreenItemContentType(
    private val items: List<FeedPost>,
    private val contentType: (FeedPost) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
