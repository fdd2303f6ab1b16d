/*
 * Click action that pushes the new-story screen onto nav.
 */
package com.zalveria.app.ui

internal class OpenNewStoryAction(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.NewStory)
    }
}
