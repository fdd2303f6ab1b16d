package com.zalveria.app.ui

/** Content type lambda that yields null for every item. */
internal object ProfileGridNullContentType : Function1<Any?, Any?> {
    /**
     * A null content type puts every post in one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
