/*
 * A callback that does nothing, for use wherever a click handler is required.
 */
package com.zalveria.app.ui

internal object ExploreNoop : Function0<Unit> { override fun invoke() {} }
