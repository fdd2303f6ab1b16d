package com.zalveria.app.ui

/**
 * Key of the item at index, which must be in range.
 */
class WalletItemKey(private val key: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
