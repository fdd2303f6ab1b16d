/*
 * Turns a list index into the content type of the item there.
 */
package com.zalveria.app.ui

private class WorkoutScreenContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
