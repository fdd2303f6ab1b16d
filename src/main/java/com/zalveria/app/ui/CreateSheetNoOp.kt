/*
 * Does nothing when invoked; a callback with no state that can be passed wherever one is required.
 */
package com.zalveria.app.ui

internal object CreateSheetNoOp : () -> Unit {
    override fun invoke() {}
}
