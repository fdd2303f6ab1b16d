package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

// Applies the chosen aspect ratio and closes the ratio menu.
private class GalleryRatioPick(
    private val onRatio: (Float) -> Unit,
    private val r: Float,
    private val ratioMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRatio(r)
        // Runs after onRatio, so if onRatio throws, the menu stays open.
        ratioMenu.value = false
    }
}
