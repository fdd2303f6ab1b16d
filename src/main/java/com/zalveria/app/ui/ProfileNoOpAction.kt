/*
 * Callback that does nothing when invoked, for slots needing some handler.
 */
package com.zalveria.app.ui

object ProfileNoOpAction : () -> Unit { override fun invoke() {} }
