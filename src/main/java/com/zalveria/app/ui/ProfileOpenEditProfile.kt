/*
 * Callback that pushes the edit-profile screen onto the navigation stack.
 */
package com.zalveria.app.ui

class ProfileOpenEditProfile(private val nav: Nav) : () -> Unit { override fun invoke() { nav.push(Screen.EditProfile) } }
