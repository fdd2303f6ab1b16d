/*
 * Pushes Screen.Notifications through the held Nav on every invocation.
 */
package com.zalveria.app.ui

internal class PushNotificationsAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.Notifications)
    }
}
