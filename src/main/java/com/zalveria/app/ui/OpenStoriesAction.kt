/*
 * Click action that pushes the stories screen for the tray item's username.
 */
package com.zalveria.app.ui

internal class OpenStoriesAction(
    private val nav: Nav,
    private val t: TrayItem,
) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.Stories(t.username))
    }
}
