/*
 * Delegates to nav.pop with no arguments and holds nothing but the Nav reference.
 */
package com.zalveria.app.ui

internal class PopAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.pop()
    }
}
