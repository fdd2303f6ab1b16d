/*
 * Content-type function that yields null for any item passed.
 */
package com.zalveria.app.ui

internal object SavedNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
