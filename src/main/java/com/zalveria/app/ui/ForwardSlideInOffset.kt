/*
 * Starts forward-entering content a third of its width to the left: 1080 gives -360.
 */
package com.zalveria.app.ui

internal object ForwardSlideInOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int {
        return -fullWidth / 3
    }
}
