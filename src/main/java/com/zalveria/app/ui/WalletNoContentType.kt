/*
 * Provides one shared function object that returns null for every item.
 */
package com.zalveria.app.ui

object WalletNoContentType : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so the result never varies.
     */
    override fun invoke(item: Any?) = null
}
