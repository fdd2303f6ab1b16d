/*
 * Pushes Screen.Messages through the held Nav each time it is invoked.
 */
package com.zalveria.app.ui

internal class PushMessagesAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.Messages)
    }
}
