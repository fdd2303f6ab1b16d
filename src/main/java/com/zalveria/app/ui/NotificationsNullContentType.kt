/*
 * Content-type function that returns null for every item.
 */
package com.zalveria.app.ui

internal object NotificationsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
