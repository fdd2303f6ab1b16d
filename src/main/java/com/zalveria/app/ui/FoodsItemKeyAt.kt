/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.zalveria.app.ui

internal class FoodsItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
