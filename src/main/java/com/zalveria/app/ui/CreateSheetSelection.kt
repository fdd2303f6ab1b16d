/*
 * Closes the create sheet before navigating, then sends Screen.Activity through nav.tab and every
 * other chosen screen through nav.push.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

internal class CreateSheetSelection(
    private val nav: Nav,
    private val createOpenState: MutableState<Boolean>,
) : (Screen) -> Unit {
    override fun invoke(target: Screen) {
        createOpenState.value = false
        if (target == Screen.Activity) {
            nav.tab(Screen.Activity)
        } else {
            nav.push(target)
        }
    }
}
