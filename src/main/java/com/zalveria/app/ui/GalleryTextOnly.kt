/*
 * Click handler object that only forwards each call to onTextOnly.
 */
package com.zalveria.app.ui

private class GalleryTextOnly(
    private val onTextOnly: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onTextOnly()
    }
}
