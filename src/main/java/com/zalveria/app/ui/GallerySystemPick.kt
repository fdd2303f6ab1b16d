/*
 * Click handler object that only forwards each call to onSystem.
 */
package com.zalveria.app.ui

private class GallerySystemPick(
    private val onSystem: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSystem()
    }
}
