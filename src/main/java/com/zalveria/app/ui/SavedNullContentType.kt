package com.zalveria.app.ui

/**
 * Returns null for every item, so all saved posts share one content type.
 */
internal object SavedNullContentType : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
