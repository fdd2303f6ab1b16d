/*
 * Shifts back-entering content right by a sixth of its width: 1080 gives 180.
 */
package com.zalveria.app.ui

internal object BackSlideInOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int {
        return fullWidth / 6
    }
}
