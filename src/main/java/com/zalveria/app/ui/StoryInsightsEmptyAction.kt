/*
 * A no-argument callback that does nothing, for any place expecting () -> Unit.
 */
package com.zalveria.app.ui

internal object StoryInsightsEmptyAction : () -> Unit {
    override fun invoke() {}
}
