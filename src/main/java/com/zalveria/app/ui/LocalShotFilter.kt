/*
 * Tests a Shot: true exactly when its remoteId is null.
 */
package com.zalveria.app.ui

internal object LocalShotFilter : (Shot) -> Boolean {
    override fun invoke(shot: Shot): Boolean = shot.remoteId == null
}
