/*
 * Returns the whole size as the offset, so 2000 maps to 2000.
 */
package com.zalveria.app.ui

internal object CreateSheetEnterOffset : (Int) -> Int {
    override fun invoke(fullSize: Int): Int {
        return fullSize
    }
}
