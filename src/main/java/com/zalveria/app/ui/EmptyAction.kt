/*
 * A private no-op function object, usable only within this file.
 */
package com.zalveria.app.ui

private object EmptyAction : () -> Unit {
    override fun invoke() {}
}
