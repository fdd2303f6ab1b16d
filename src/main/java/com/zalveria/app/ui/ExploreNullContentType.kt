/*
 * A content-type function that ignores its item and always returns null.
 */
package com.zalveria.app.ui

internal object ExploreNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
        null
}
