package com.zalveria.app.ui

/** Maps a row index to the key of the tray item at that index. */
internal class ItemKeyLambda(
    private val key: (Int, TrayItem) -> Any,
    private val items: List<TrayItem>,
) : (Int) -> Any {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
