/*
 * Immutable record of three strings and three flags, compared by value.
 */
package com.zalveria.app.ui

internal data class TrayItem(
    val username: String,
    val name: String,
    val avatar: String,
    val seen: Boolean,
    val close: Boolean,
    val mine: Boolean
)
