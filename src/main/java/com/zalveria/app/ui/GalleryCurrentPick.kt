package com.zalveria.app.ui

// Makes the shot at index [i] the current one.
private class GalleryCurrentPick(
    private val onCurrent: (Int) -> Unit,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        // i is fixed when this is built, so each grid cell needs its own instance.
        onCurrent(i)
    }
}
