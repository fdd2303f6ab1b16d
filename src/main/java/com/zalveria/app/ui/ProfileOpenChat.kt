/*
 * Callback that pushes a chat screen for the given username onto navigation.
 */
package com.zalveria.app.ui

class ProfileOpenChat(private val nav: Nav, private val username: String) : () -> Unit { override fun invoke() { nav.push(Screen.Chat(username)) } }
