package com.zalveria.app.ui

import androidx.compose.runtime.MutableState

// Opens or closes the aspect ratio menu.
private class GalleryRatioToggle(
    private val ratioMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Flips the state, so two calls leave the menu as it was.
        ratioMenu.value = !ratioMenu.value
    }
}
