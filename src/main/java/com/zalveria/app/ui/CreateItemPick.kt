/*
 * Acts as a no-argument callback that hands this item's target Screen to onPick.
 */
package com.zalveria.app.ui

internal class CreateItemPick(
    private val onPick: (Screen) -> Unit,
    private val item: CreateItem,
) : () -> Unit {
    override fun invoke() = onPick(item.target)
}
