package com.zalveria.app.ui

internal object ToggleShotFilter : (Shot) -> Boolean {
    /**
     * Matches only shots whose remoteId is null.
     */
    override fun invoke(it: Shot): Boolean = it.remoteId == null
}
