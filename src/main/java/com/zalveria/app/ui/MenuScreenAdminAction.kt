/*
 * Invoking it pushes a web screen for the "/admin" path onto nav.
 */
package com.zalveria.app.ui

internal class MenuScreenAdminAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.Web("/admin", "پنل مدیریت"))
    }
}
