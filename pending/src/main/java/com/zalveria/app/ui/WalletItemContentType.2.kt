package com.zalveria.app.ui

/**
 * Content type of the item at index, which must be in range.
 */
class WalletItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
