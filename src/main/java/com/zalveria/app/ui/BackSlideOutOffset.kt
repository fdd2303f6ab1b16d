/*
 * Moves back-exiting content left by a third of its width: 1080 gives -360.
 */
package com.zalveria.app.ui

internal object BackSlideOutOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int {
        return -fullWidth / 3
    }
}
