package com.zalveria.app.ui

/** Default grid item lambda that yields null for every item. */
internal object ProfileGridDefaultKey : Function1<Any?, Any?> {
    /**
     * A null key makes the lazy grid fall back to position-based keys.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
