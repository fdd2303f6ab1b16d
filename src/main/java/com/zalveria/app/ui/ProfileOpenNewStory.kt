/*
 * Callback that pushes the new-story screen onto the navigation stack.
 */
package com.zalveria.app.ui

class ProfileOpenNewStory(private val nav: Nav) : () -> Unit { override fun invoke() { nav.push(Screen.NewStory) } }
