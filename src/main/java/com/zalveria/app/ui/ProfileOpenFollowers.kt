/*
 * Callback that opens a user's followers list, reading the lock flag at each click and doing
 * nothing while it is set.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

class ProfileOpenFollowers(private val nav: Nav, private val username: String, private val lockedState: MutableState<Boolean>) : () -> Unit { override fun invoke() { if (!lockedState.value) { nav.push(Screen.Users(username, "followers")) } } }
