/*
 * Click handler object that only forwards each call to onMulti.
 */
package com.zalveria.app.ui

private class GalleryMultiPick(
    private val onMulti: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMulti()
    }
}
