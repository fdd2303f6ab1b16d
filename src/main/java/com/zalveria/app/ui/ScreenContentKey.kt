/*
 * Keys content by the Screen alone, so entries that differ only in their Int share a key.
 */
package com.zalveria.app.ui

internal object ScreenContentKey : (Pair<Int, Screen>) -> Any {
    override fun invoke(entry: Pair<Int, Screen>): Any {
        return entry.second
    }
}
