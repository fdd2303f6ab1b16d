package com.zalveria.app.ui

/** Maps a list position to the key of the item at that position. */
class WalletItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    /**
     * Index must lie within items; key receives the item, not its position.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
