/*
 * Callback that writes each status string it receives into the shared MutableState.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class ChallengesStatusUpdate(private val status: MutableState<String>) : (String) -> Unit {

    override fun invoke(newStatus: String) {
        status.value = newStatus
    }
}
