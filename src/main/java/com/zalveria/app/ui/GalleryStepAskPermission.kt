package com.zalveria.app.ui

/** Forwards a click to the permission request callback. */
internal class GalleryStepAskPermission(
    private val onAskPermission: () -> Unit,
) : () -> Unit {
    /**
     * Each call runs the stored callback once and keeps no state of its own.
     */
    override fun invoke() = onAskPermission()
}
