package com.zalveria.app.ui

/** Content type of a tray row; always null. */
internal class ItemTypeLambda(private val items: List<TrayItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        items[index]
        return null
    }
}
