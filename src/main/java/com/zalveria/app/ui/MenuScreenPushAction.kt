/*
 * Pushes its fixed screen onto nav each time it is invoked.
 */
package com.zalveria.app.ui

internal class MenuScreenPushAction(
    private val nav: Nav,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        nav.push(screen)
    }
}
