/*
 * Maps a list index to key applied to items[index].
 */
package com.zalveria.app.ui

internal class SavedKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
