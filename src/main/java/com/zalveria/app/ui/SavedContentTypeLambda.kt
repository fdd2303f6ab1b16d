/*
 * Maps a list index to contentType applied to the saved item there.
 */
package com.zalveria.app.ui

internal class SavedContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
