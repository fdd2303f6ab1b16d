package com.zalveria.app.ui

/** Maps a grid index to the content type of the item at that index. */
class ProfileGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same contract as the key lookup: index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
