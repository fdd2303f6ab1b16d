package com.zalveria.app.ui

/** Maps a list position to the content type of the item at that position. */
class WalletItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    /**
     * Index must lie within items; contentType receives the item, not its position.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
