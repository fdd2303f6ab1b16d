/*
 * The exit offset equals the whole size, so 2000 stays 2000, unlike the fractional slide offsets.
 */
package com.zalveria.app.ui

internal object CreateSheetExitOffset : (Int) -> Int {
    override fun invoke(fullSize: Int): Int {
        return fullSize
    }
}
