/*
 * Turns an item-based content-type function into an index-based one; out-of-range indexes throw.
 */
package com.zalveria.app.ui

internal class ExploreItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
