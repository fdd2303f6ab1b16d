package com.zalveria.app.ui

// Reports a changed shot for the current position.
private class GalleryShotSelect(
    private val onChange: (Int, Shot) -> Unit,
    private val current: Int,
) : (Shot) -> Unit {
    override fun invoke(shot: Shot) {
        // current is fixed when this is built, so a later position change is not seen.
        onChange(current, shot)
    }
}
