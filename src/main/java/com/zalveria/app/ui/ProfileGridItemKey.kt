/*
 * Maps a grid index to its item's key through the key lambda.
 */
package com.zalveria.app.ui

class ProfileGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
