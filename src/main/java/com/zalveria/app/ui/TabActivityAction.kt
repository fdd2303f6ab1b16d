/*
 * Switches to Screen.Activity through nav.tab, the same call CreateSheetSelection makes for that
 * screen.
 */
package com.zalveria.app.ui

internal class TabActivityAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.tab(Screen.Activity)
    }
}
