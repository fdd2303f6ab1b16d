/*
 * Keys tray rows by username and ignores the index, so usernames must be unique within the tray.
 */
package com.zalveria.app.ui

internal object TrayKey : (Int, TrayItem) -> Any {
    override fun invoke(index: Int, t: TrayItem): Any = t.username
}
