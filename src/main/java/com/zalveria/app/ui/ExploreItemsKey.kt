/*
 * Turns an item-based key function into an index-based one; out-of-range indexes throw.
 */
package com.zalveria.app.ui

internal class ExploreItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
